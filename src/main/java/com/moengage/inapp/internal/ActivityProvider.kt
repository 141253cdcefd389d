package com.moengage.inapp.internal

import android.app.Activity
import exceptions.NoActivityException
import java.lang.ref.WeakReference

/**
 * Holds the activity on screen, which the host hands in through [setActivity].
 */
internal object ActivityProvider {

    private var activity: WeakReference<Activity>? = null

    /** Called by the host with its current activity, and with null once it is gone. */
    fun setActivity(activity: Activity?) {
        this.activity = activity?.let { WeakReference(it) }
    }

    fun getActivity(): Activity? = activity?.get()

    @Throws(NoActivityException::class)
    fun requireActivity(): Activity = getActivity() ?: throw NoActivityException()
}
