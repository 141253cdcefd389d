/*
 * Builds the native Android view tree for an in-app campaign from its payload: a base
 * RelativeLayout that holds a scrolling pop-up and, optionally, a close button. createInApp drives
 * the work through createPrimaryContainer, which calls createPopUp, which in turn calls the
 * recursive createContainer. Widgets are handed to WidgetBuilder, and non-intrusive templates are
 * sized by a nudge builder. Shared state must be set in a fixed order: inAppView and
 * primaryContainerExcludeDimen are assigned before the pop-up is built, containerId marks the
 * pop-up's root container so createContainer can treat it differently, and styleTargetView
 * collects views reported by widget callbacks. Any throwable during creation is logged, media
 * failures are also reported, and the result becomes null.
 */
package inapp.nativeview

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import builder.ViewCreationListener
import builder.WidgetBuilder
import enums.Alignment
import enums.DisplayMode
import enums.ElementType
import enums.Orientation
import enums.WidgetType
import exceptions.ImageDownloadException
import exceptions.VideoDownloadException
import imaging.MediaUtils
import media.MediaDownloader
import models.ContainerItem
import models.EdgeInsets
import models.InAppContainer
import models.InAppPayload
import models.InAppViewContext
import models.InAppWidget
import models.ViewCreationMeta
import nudges.NudgeBuilder
import nudges.ResizeableNudgeBuilder
import sdk.Dimensions
import sdk.SdkInstance
import style.CloseStyle
import style.ContainerStyle
import style.ViewStyle
import text.StringUtils
import utils.DimensionUtils
import utils.InAppStateHolder
import kotlin.math.max

/**
 * One engine is built per payload. context and viewCreationMeta are handed to the ViewEngine base
 * class, and the layout helpers below read them from there.
 */
internal class NativeViewEngine(
    context: Context,
    private val sdkInstance: SdkInstance,
    private val payload: InAppPayload,
    viewCreationMeta: ViewCreationMeta
) : ViewEngine(context, payload, viewCreationMeta) {

    /**
     * Pixel scale factor from the display metrics, used to scale radii and fixed offsets. For
     * example, a border radius of 8 at density 2.0 becomes 16 px.
     */
    private val density = context.resources.displayMetrics.density

    /**
     * Set only for the NON_INTRUSIVE template in init and null otherwise. The nudge calls made
     * through it then do nothing, or fall back to a logged error.
     */
    private var nudgeBuilder: NudgeBuilder? = null

    private val widgetBuilder: WidgetBuilder

    /**
     * Assigned to the base layout inside createPrimaryContainer before any child is built, because
     * widget creation receives it as inAppBaseView. Reading it before that assignment throws an
     * uninitialized-property exception.
     */
    private lateinit var inAppView: View

    /**
     * What the primary container excludes, computed from a zero base. It must be set before
     * createPopUp, which uses it as the pop-up's starting parent size and passes it on to
     * styleContainer.
     */
    private lateinit var primaryContainerExcludeDimen: Dimensions

    /**
     * Stays -1 until createPopUp stores the pop-up container's id. createContainer compares
     * against it to recognise the pop-up's root container.
     */
    private var containerId: Int = -1

    /**
     * The most recent view reported by a widget creation callback. When present, createInApp
     * passes it to configureTargetView instead of the root.
     */
    private var styleTargetView: View? = null

    init {
        // One shared context goes to both builders, so widgets and nudges see the same density,
        // payload and creation meta.
        val viewContext = InAppViewContext(
            context = context,
            sdkInstance = sdkInstance,
            payload = payload,
            density = density,
            viewCreationMeta = viewCreationMeta
        )

        if (payload.templateType == "NON_INTRUSIVE") {
            // A non-null display mode in the payload's state selects the resizeable builder;
            // otherwise the plain nudge builder is used.
            nudgeBuilder = if (InAppStateHolder.forPayload(payload).displayMode != null) {
                ResizeableNudgeBuilder(viewContext)
            } else {
                NudgeBuilder(viewContext)
            }
        }

        widgetBuilder = WidgetBuilder(viewContext)
    }

    /**
     * Called from ViewCreationListener callbacks. Each call overwrites the previous value, so the
     * last reported view wins.
     */
    fun updateStartFocusView(targetView: View) {
        styleTargetView = targetView
    }

    /**
     * Builds the whole tree, then applies the optional entry animation and the target-view
     * configuration. Any failure returns null instead of propagating.
     */
    override fun createInApp(): View? {
        return try {
            sdkInstance.logger.log { createInAppStartMessage() }
            sdkInstance.logger.log { deviceDimensionsMessage() }
            // createPrimaryContainer already stores the same base layout in inAppView; this
            // assignment repeats it with the returned view.
            inAppView = createPrimaryContainer(payload.primaryContainer)
            sdkInstance.logger.log { createInAppDoneMessage() }
            val primaryContainerStyle: ContainerStyle =
                payload.primaryContainer.style as ContainerStyle
            //animation
            if (primaryContainerStyle.animation != null && primaryContainerStyle.animation.id != -1) {
                val animation = AnimationUtils.loadAnimation(
                    context,
                    primaryContainerStyle.animation.id
                )
                // fillAfter keeps the view in the animation's end state instead of snapping back
                // to where it started.
                animation.fillAfter = true
                inAppView.animation = animation
            }
            // A clickable view consumes the touch events it receives, so touches inside the
            // campaign's area stop at the root.
            inAppView.isClickable = true
            // When no widget reported a view, the root itself is passed as both the target view
            // and the base view.
            styleTargetView?.let {
                ViewStyleHelper.configureTargetView(
                    sdkInstance,
                    context,
                    it,
                    inAppView,
                    payload
                )
            } ?: ViewStyleHelper.configureTargetView(
                sdkInstance,
                context,
                inAppView,
                inAppView,
                payload
            )
            inAppView
        } catch (e: Throwable) {
            // Throwable is caught, errors included, so a rendering failure of any kind yields
            // null. The short message only tags the logged exception.
            sdkInstance.logger.log(1, e) { createInAppErrorMessage() }
            handleRenderError(e)
            null
        }
    }

    /**
     * Only three exception types lead to a failure report, each with its own code. Anything else,
     * including the IllegalStateException thrown for malformed items or missing image support, is
     * only logged.
     */
    private fun handleRenderError(throwable: Throwable) {
        when (throwable) {
            is UnsupportedOperationException -> reportFailure(
                payload,
                "IMP_GIF_LIB_MIS",
                sdkInstance
            )

            is ImageDownloadException -> reportFailure(
                payload,
                "IMP_IMG_FTH_FLR",
                sdkInstance
            )

            is VideoDownloadException -> reportFailure(
                payload,
                "IMP_VDO_FTH_FLR",
                sdkInstance
            )
        }
    }

    private fun createInAppDoneMessage(): String {
        return "$tag createInApp() : InApp creation complete, returning created view."
    }

    private fun createInAppStartMessage(): String {
        return "$tag createInApp() : Will try to create in-app view for campaign-id: " +
                payload.campaignId
    }

    private fun deviceDimensionsMessage(): String {
        return " createInApp() : Device Dimensions: $viewCreationMeta"
    }

    private fun createInAppErrorMessage(): String {
        return "$tag createInApp() : "
    }

    /**
     * This method is used to create the base view for an in-app
     * campaign.
     *
     * @param container The container for which the main view needs to be created.
     */
    private fun createPrimaryContainer(container: InAppContainer): View {
        // Sets up the base layout, then adds the pop-up before the close button, because the
        // button's alignment rules refer to the pop-up's id.
        sdkInstance.logger.log { createPrimaryContainerStartMessage() }
        val baseRelativeLayout = RelativeLayout(context)
        // Screen-reader focusability exists from API 28 (P); older versions fall back to general
        // focusability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            baseRelativeLayout.isScreenReaderFocusable = true
        } else {
            baseRelativeLayout.isFocusable = true
        }
        // Children get focus first; the layout takes focus itself only when none of them want it.
        baseRelativeLayout.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        // Stored before any child is built, so widget creation receives this base view.
        inAppView = baseRelativeLayout

        val primaryContainerStyle: ContainerStyle =
            container.style as ContainerStyle

        // The zero base means the result reflects only what the primary container itself excludes.
        primaryContainerExcludeDimen = DimensionUtils.getExcludedDimensions(
            container, Dimensions(0, 0), density
        )
        // For example, a container id of 5 gives a view id of 20005.
        baseRelativeLayout.id = container.id + primaryContainerIdConstant
        // Create Pop-up view
        val popUpContainerItem =
            findWidgetByType(container.items, ElementType.CONTAINER)
                ?: throw IllegalStateException("Unexpected Widget type")
        val popUpContainer =
            popUpContainerItem.content as InAppContainer
        val popUpView = createPopUp(popUpContainer, baseRelativeLayout)
        baseRelativeLayout.addView(popUpView)
        // Create close button
        val closeButtonWidgetItem =
            findWidgetByType(container.items, ElementType.WIDGET)
                ?: throw IllegalStateException("Unexpected Widget type")
        val widget =
            closeButtonWidgetItem.content as InAppWidget
        if (widget.type != WidgetType.CLOSE_BUTTON) {
            throw IllegalStateException("Unexpected Widget type. Expected widget type is close button.")
        }
        // Dimensions derived from the device size and the style alone, before anything is
        // measured.
        val computedDimensions = DimensionUtils.getCampaignDimensions(
            viewCreationMeta.deviceDimensions,
            primaryContainerStyle
        )
        sdkInstance.logger.log { campaignDimensionMessage(computedDimensions) }
        // Measured after the pop-up is added but before the close button, so only the pop-up
        // contributes to this height.
        val actualDimensions = measureView(baseRelativeLayout)
        sdkInstance.logger.log { computedDimensionMessage(actualDimensions) }
        // The larger height wins; for example, a style height of 500 and a measured 620 give 620.
        // The width stays the style-derived one.
        computedDimensions.height = max(computedDimensions.height, actualDimensions.height)
        // The close button's display flag decides whether it is built at all. When false, the
        // campaign has no close button.
        val isDismissible = widget.component.style.display
        if (isDismissible) {
            val closeButton = widgetBuilder.createWidget(
                widget = widget,
                orientation = container.orientation,
                parent = baseRelativeLayout,
                parentDimensions = Dimensions(0, 0),
                inAppBaseView = inAppView,
                actionListener = object : ViewCreationListener {
                    override fun onViewCreated(view: View) {
                        updateStartFocusView(view)
                    }
                }
            )
            val style = widget.component.style as CloseStyle
            // Relies on popUpView's generated id from createPopUp.
            alignCloseButton(closeButton, style, popUpView)
            baseRelativeLayout.addView(closeButton)
        }
        // style primary container
        setPrimaryContainerDimensions(container, computedDimensions, baseRelativeLayout)
        styleContainer(
            baseRelativeLayout,
            primaryContainerStyle,
            computedDimensions,
            true,
            primaryContainerExcludeDimen
        )
        //clip
        baseRelativeLayout.clipToOutline = true
        sdkInstance.logger.log { createPrimaryContainerDoneMessage() }
        return baseRelativeLayout
    }

    private fun createPrimaryContainerStartMessage(): String {
        return "$tag createPrimaryContainer() : will create primary container"
    }

    private fun campaignDimensionMessage(computedDimensions: Dimensions): String {
        return "$tag createPrimaryContainer() : Campaign Dimension: $computedDimensions"
    }

    private fun computedDimensionMessage(actualDimensions: Dimensions): String {
        return "$tag createPrimaryContainer() : Computed Dimension: $actualDimensions"
    }

    private fun createPrimaryContainerDoneMessage(): String {
        return "$tag createPrimaryContainer() : creation completed."
    }

    /**
     * This method allows creating the pop-up view for pop-up,
     * fullscreen and nudge campaign.
     *
     * @param container The container that represents this view in pop-up.
     * @param popUpRelativeParent The parent relative layout for the current view in pop-up
     */
    private fun createPopUp(
        container: InAppContainer,
        popUpRelativeParent: RelativeLayout
    ): View {
        // The pop-up is wrapped in a ScrollView so content taller than the available space can
        // scroll vertically.
        val scrollView = ScrollView(context)
        var scrollParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // The pop-up container's margins go on the scroll view, not on the inner layouts.
        applyMargins(scrollParams, container.style)
        scrollView.layoutParams = scrollParams
        scrollView.isVerticalScrollBarEnabled = true
        scrollView.isHorizontalScrollBarEnabled = false
        // A generated id lets the close button align to the pop-up through RelativeLayout rules.
        scrollView.id = View.generateViewId()
        val containerParent = RelativeLayout(context)
        // Must be set before createContainer so the recursion recognises this container as the
        // pop-up root and gives it RelativeLayout params.
        containerId = container.id
        // The parent size passed down starts from the primary exclusions, with this container's
        // own exclusions applied on top.
        val popUpView = createContainer(
            container = container,
            parent = popUpRelativeParent,
            parentDimensions = DimensionUtils.getExcludedDimensions(
                container,
                Dimensions(primaryContainerExcludeDimen.width, primaryContainerExcludeDimen.height),
                density
            )
        )
        // Fresh wrap-content params for containerParent; the margin-bearing params above stay with
        // the scroll view.
        scrollParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        val containerStyle =
            container.style as ContainerStyle
        containerParent.layoutParams = scrollParams
        // The pop-up container's padding goes on containerParent. The root linear layout skips
        // applyContainerStyle, so it is not padded twice.
        val baseContainerPadding = DimensionUtils.getPadding(
            containerStyle.padding, viewCreationMeta.deviceDimensions
        )
        containerParent.setPadding(
            baseContainerPadding.left,
            baseContainerPadding.top,
            baseContainerPadding.right,
            baseContainerPadding.bottom
        )
        val campaignDimensions = DimensionUtils.getCampaignDimensions(
            viewCreationMeta.deviceDimensions, container.style
        )
        // Width comes from the style and height from measuring the built tree, so a background
        // image matches the content's real height.
        val popUpComputedDimensions = Dimensions(
            campaignDimensions.width, measureView(popUpView).height
        )
        sdkInstance.logger.log { createPopUpDimensionsMessage(popUpComputedDimensions) }
        // false marks a non-primary container, so a background image here is also reduced by the
        // excluded height.
        styleContainer(
            containerParent,
            containerStyle,
            popUpComputedDimensions,
            false,
            primaryContainerExcludeDimen
        )
        containerParent.addView(popUpView)
        // The payload's position is applied to the scroll view, which is the child added to the
        // base layout.
        ViewStyleHelper.applyPosition(
            sdkInstance,
            scrollView,
            payload.position
        )
        sdkInstance.logger.log { createPopUpDoneMessage() }
        scrollView.addView(containerParent)
        return scrollView
    }

    private fun createPopUpDimensionsMessage(popUpComputedDimensions: Dimensions): String {
        return "$tag createPopUp() : Pop up view Dimensions: $popUpComputedDimensions"
    }

    private fun createPopUpDoneMessage(): String {
        return "$tag createPopUp() : completed"
    }

    /**
     * Applies the margins of the given style, converted to pixels, to the layout params.
     */
    private fun applyMargins(layoutParams: RelativeLayout.LayoutParams, style: ViewStyle) {
        // Horizontal margins are scaled against the device width, and vertical margins against the
        // device height.
        val margin = style.margin
        layoutParams.leftMargin =
            DimensionUtils.toPixels(margin.left, viewCreationMeta.deviceDimensions.width)
        layoutParams.rightMargin =
            DimensionUtils.toPixels(margin.right, viewCreationMeta.deviceDimensions.width)
        layoutParams.topMargin =
            DimensionUtils.toPixels(margin.top, viewCreationMeta.deviceDimensions.height)
        layoutParams.bottomMargin =
            DimensionUtils.toPixels(margin.bottom, viewCreationMeta.deviceDimensions.height)
    }

    /**
     * This method assigns appropriate layout edges for the close
     * button widget.
     */
    private fun alignCloseButton(
        closeButtonView: View,
        closeButtonStyle: CloseStyle,
        popupView: View
    ) {
        sdkInstance.logger.log { alignCloseButtonMessage() }
        // Assumes the button was given RelativeLayout params; any other params type fails this
        // cast.
        val closeButtonLayoutParams =
            closeButtonView.layoutParams as RelativeLayout.LayoutParams
        when (closeButtonStyle.alignment) {
            Alignment.LEFT -> {
                // For POP_UP, the button is pinned to the pop-up's top-left corner and shifted by
                // a fixed density-scaled amount. Other templates pin it to the parent's left edge.
                if (payload.templateType == "POP_UP") {
                    closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_TOP, popupView.id)
                    closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, popupView.id)
                    val marginLeft = DimensionUtils.toPixels(
                        closeButtonStyle.margin.left, viewCreationMeta.deviceDimensions.width
                    )
                    // For example, at density 2.0 with a style margin of 40 px and an existing
                    // margin of 0: 0 + (40 - 48) = -8 px.
                    closeButtonLayoutParams.leftMargin =
                        (closeButtonLayoutParams.leftMargin + (marginLeft - (24 * density))).toInt()
                } else {
                    closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }
            }

            Alignment.RIGHT -> {
                if (payload.templateType == "POP_UP") {
                    val marginRight = DimensionUtils.toPixels(
                        closeButtonStyle.margin.right, viewCreationMeta.deviceDimensions.width
                    )
                    // The same offset as in the left case, applied to the right margin.
                    closeButtonLayoutParams.rightMargin =
                        (closeButtonLayoutParams.rightMargin + (marginRight - (24 * density))).toInt()
                    closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_TOP, popupView.id)
                    closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, popupView.id)
                } else {
                    closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
            }
        }
        // POP_UP also lifts the button; for example, at density 3.0 a top margin of 0 becomes -72.
        if (payload.templateType == "POP_UP") {
            closeButtonLayoutParams.topMargin = closeButtonLayoutParams.topMargin - (24 * density).toInt()
        }
        // Reassigning the params makes the view pick up the changed rules and margins.
        closeButtonView.layoutParams = closeButtonLayoutParams
        sdkInstance.logger.log { alignCloseButtonDoneMessage() }
    }

    private fun alignCloseButtonMessage(): String {
        return "$tag alignCloseButton() : "
    }

    private fun alignCloseButtonDoneMessage(): String {
        return "$tag alignCloseButton() : alignment completed."
    }

    /**
     * This method sets the dimensions for primary container. It is the base view for
     * any In-App campaign.
     *
     * @param container The container whose view needs to be created.
     * @param computedDimensions The dimensions calculated by taking in account different
     * parameters from the campaign meta.
     */
    private fun setPrimaryContainerDimensions(
        container: InAppContainer,
        computedDimensions: Dimensions,
        baseRL: RelativeLayout
    ) {
        sdkInstance.logger.log { setPrimaryDimensionsStartMessage() }
        val primaryContainerStyle =
            container.style as ContainerStyle
        // Margins are converted to pixels from the device dimensions.
        var margin = DimensionUtils.getMargin(
            viewCreationMeta.deviceDimensions, container.style.margin
        )
        // POP_UP and FULL_SCREEN push the top margin down by the status bar height; for example, a
        // top of 20 with a 63 px status bar becomes 83.
        if (payload.templateType == "POP_UP" || payload.templateType == "FULL_SCREEN") {
            margin = EdgeInsets(
                margin.left,
                margin.right,
                margin.top + viewCreationMeta.statusBarHeight,
                margin.bottom
            )
        }
        // Nudges hand sizing to the nudge builder and ignore the margins computed above. If the
        // builder is null, no params are set here.
        if (payload.templateType == "NON_INTRUSIVE") {
            nudgeBuilder?.applyDimensions(baseRL, primaryContainerStyle, computedDimensions)
        } else {
            // Other templates use the computed width and fill the parent's height.
            val layoutParams = RelativeLayout.LayoutParams(
                computedDimensions.width,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            layoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom)
            baseRL.layoutParams = layoutParams
        }
        // Padding is applied in both branches.
        val containerPadding = DimensionUtils.getPadding(
            container.style.padding, viewCreationMeta.deviceDimensions
        )
        baseRL.setPadding(
            containerPadding.left,
            containerPadding.top,
            containerPadding.right,
            containerPadding.bottom
        )
        sdkInstance.logger.log { setPrimaryDimensionsDoneMessage() }
    }

    private fun setPrimaryDimensionsStartMessage(): String {
        return "$tag setPrimaryContainerDimensions() : will set dimensions"
    }

    private fun setPrimaryDimensionsDoneMessage(): String {
        return "$tag setPrimaryContainerDimensions() : completed"
    }

    /**
     * This method allows the creation of a linear layout view from the passed
     * [InAppContainer].
     *
     * @param parentDimensions The dimensions of the parent view as a result of exclusion of view that
     * are not included in the view calculation.
     */
    private fun createContainer(
        container: InAppContainer,
        parent: RelativeLayout,
        parentDimensions: Dimensions
    ): View {
        sdkInstance.logger.log { createContainerMessage() }
        val linearLayout = LinearLayout(context)
        linearLayout.importantForAccessibility = ViewGroup.IMPORTANT_FOR_ACCESSIBILITY_YES
        // The container's orientation maps directly to the LinearLayout orientation.
        when (container.orientation) {
            Orientation.VERTICAL -> linearLayout.orientation = LinearLayout.VERTICAL
            Orientation.HORIZONTAL -> linearLayout.orientation = LinearLayout.HORIZONTAL
        }
        // Children are built in list order, so their order in the layout follows the payload.
        for (containerItem in container.items) {
            when (containerItem.type) {
                ElementType.WIDGET -> {
                    val widget =
                        containerItem.content as InAppWidget
                    if (widget.component.style.display) {
                        // Each nesting level narrows the available size: the value passed down is
                        // this container's exclusions applied to what it received.
                        val newView = widgetBuilder.createWidget(
                            widget = widget,
                            orientation = container.orientation,
                            parent = parent,
                            parentDimensions = DimensionUtils.getExcludedDimensions(
                                container,
                                parentDimensions,
                                density
                            ),
                            inAppBaseView = inAppView,
                            actionListener = object : ViewCreationListener {
                                override fun onViewCreated(view: View) {
                                    updateStartFocusView(view)
                                }
                            }
                        )
                        linearLayout.addView(newView)
                    } else {
                        sdkInstance.logger.log { widgetSkippedMessage(widget) }
                    }
                }

                ElementType.CONTAINER -> {
                    val newContainer =
                        containerItem.content as InAppContainer
                    // A hidden container is skipped together with its whole subtree.
                    if (newContainer.style.display) {
                        val newView = createContainer(
                            container = newContainer,
                            parent = parent,
                            parentDimensions = DimensionUtils.getExcludedDimensions(
                                container,
                                parentDimensions,
                                density
                            )
                        )
                        linearLayout.addView(newView)
                    } else {
                        sdkInstance.logger.log { containerSkippedMessage(newContainer) }
                    }
                }
            }
        }
        sdkInstance.logger.log { createContainerDoneMessage(container) }
        // The pop-up root gets RelativeLayout params because it sits inside containerParent.
        // Nested containers get LinearLayout params, which the cast below relies on.
        setContainerViewDimensions(
            linearLayout, container.style, containerId == container.id
        )
        //set style
        val containerStyle =
            container.style as ContainerStyle
        // Only nested containers get margins, gravity, padding and background here. The pop-up
        // root's are handled in createPopUp.
        if (containerId != container.id) {
            val layoutParams = linearLayout.layoutParams as LinearLayout.LayoutParams
            ViewStyleHelper.setLayoutMargins(
                layoutParams,
                container.style,
                viewCreationMeta.deviceDimensions
            )
            linearLayout.layoutParams = layoutParams
            ViewStyleHelper.setLayoutGravity(
                layoutParams,
                container.orientation,
                containerStyle
            )
            applyContainerStyle(linearLayout, containerStyle)
        }
        ViewStyleHelper.setAccessibility(linearLayout, containerStyle.accessibility)
        // Uses the same offset as the base layout; for example, id 7 becomes 20007.
        linearLayout.id = container.id + primaryContainerIdConstant
        return linearLayout
    }

    /**
     * Styles the background of the given relative layout. If the background has image
     * content, an image view is added behind the content, otherwise a background
     * drawable is applied.
     *
     * @param computedDimensions: The dimensions to be applied to the view.
     */
    private fun styleContainer(
        popupRelativeParent: RelativeLayout,
        containerStyle: ContainerStyle,
        computedDimensions: Dimensions,
        isPrimaryContainer: Boolean,
        excludeDimensions: Dimensions
    ) {
        sdkInstance.logger.log { styleContainerStartMessage() }
        // With no background nothing is styled, and the corner radius at the end is skipped too.
        val containerBackground = containerStyle.background ?: return
        // Without content, the color and border are drawn as a drawable; with content, an image
        // view is added instead.
        if (containerBackground.content == null) {
            applyBackgroundStyle(containerStyle, popupRelativeParent)
        } else {
            sdkInstance.logger.log { styleContainerMessage() }
            // check throws IllegalStateException when image support is missing, and
            // handleRenderError does not report that type.
            check(MediaUtils.hasGlideSupport()) {
                "Library support not found: Image and gif require Glide library."
            }
            val background = ImageView(context)
            val bgImageViewLayoutParams = createBackgroundLayoutParams(
                containerStyle, background, computedDimensions, isPrimaryContainer, excludeDimensions
            )
            background.layoutParams = bgImageViewLayoutParams
            // FIT_XY stretches the image to the exact params size, ignoring its aspect ratio.
            background.scaleType = ImageView.ScaleType.FIT_XY
            if (StringUtils.isGif(containerBackground.content)) {
                //gif url
                val downloader =
                    MediaDownloader(context, sdkInstance)
                val gifFile = downloader.getGifFile(
                    containerBackground.content,
                    payload.campaignId
                )
                // A null result or a file missing on disk counts as a download failure, which
                // createInApp reports.
                if (gifFile == null || !gifFile.exists()) {
                    throw ImageDownloadException("Gif Download failure")
                }
                MediaUtils.loadGif(
                    context,
                    sdkInstance,
                    background,
                    gifFile,
                    containerStyle.border,
                    density,
                    true
                )
            } else {
                val downloader =
                    MediaDownloader(context, sdkInstance)
                val bitmap = downloader.getImage(
                    context, containerBackground.content, payload.campaignId
                ) ?: throw ImageDownloadException("Image Download failure")
                // The bitmap is scaled to the computed dimensions before it is loaded into the
                // view.
                val finalBitmap = ViewStyleHelper.scaleBitmap(
                    bitmap, computedDimensions
                )
                MediaUtils.loadBitmap(
                    context,
                    sdkInstance,
                    background,
                    finalBitmap,
                    containerStyle.border,
                    density,
                    false
                )
            }
            // Index 0 places the image behind all existing children.
            popupRelativeParent.addView(background, 0)
        }
        // For example, a radius of 12 at density 2.75 gives 33 px; no border gives 0.
        val borderRadius = if (containerStyle.border != null) {
            (containerStyle.border.radius * density).toInt()
        } else {
            0
        }
        ViewStyleHelper.setCornerRadius(borderRadius, popupRelativeParent)
    }

    private fun styleContainerStartMessage(): String {
        return "$tag styleContainer() : will style container"
    }

    private fun styleContainerMessage(): String {
        return "$tag styleContainer() : background has content."
    }

    /**
     * Applies the background color and border of the container style as a drawable.
     */
    private fun applyBackgroundStyle(containerStyle: ContainerStyle, layout: RelativeLayout) {
        // Color and border share one drawable so both render. The drawable is set even when it has
        // neither.
        val drawable = GradientDrawable()
        if (containerStyle.background?.color != null) {
            drawable.setColor(ViewStyleHelper.getColor(containerStyle.background.color))
        }
        if (containerStyle.border != null) {
            ViewStyleHelper.applyBorder(containerStyle.border, drawable, density)
        }
        ViewStyleHelper.setBackgroundDrawable(layout, drawable)
    }

    /**
     * This method sets the dimensions for the current view.
     */
    private fun setContainerViewDimensions(
        containerView: View,
        style: ViewStyle,
        isInRelativeParent: Boolean
    ) {
        // Starts from the style-derived size, then the height is raised to the measured one.
        val computedDimensions = DimensionUtils.getCampaignDimensions(viewCreationMeta.deviceDimensions, style)
        sdkInstance.logger.log { setContainerDimensionsMessage(computedDimensions) }
        // For example, a style height of 300 and a measured 420 give 420.
        val actualDimensions = measureView(containerView)
        sdkInstance.logger.log { computedContainerDimensionMessage(actualDimensions) }
        //take the greater dimension
        computedDimensions.height = max(computedDimensions.height, actualDimensions.height)
        // The FULLSCREEN display mode overrides the height with MATCH_PARENT, whatever the numbers
        // above.
        if (InAppStateHolder.forPayload(payload).displayMode == DisplayMode.FULLSCREEN) {
            computedDimensions.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        // The params type must match the layout the view is added to.
        val layoutParams = if (isInRelativeParent) {
            RelativeLayout.LayoutParams(computedDimensions.width, computedDimensions.height)
        } else {
            LinearLayout.LayoutParams(computedDimensions.width, computedDimensions.height)
        }
        containerView.layoutParams = layoutParams
    }

    private fun setContainerDimensionsMessage(computedDimensions: Dimensions): String {
        return "$tag setContainerViewDimensions() : Campaign Dimension $computedDimensions"
    }

    private fun computedContainerDimensionMessage(actualDimensions: Dimensions): String {
        return "$tag setContainerViewDimensions() : Computed dimension: $actualDimensions"
    }

    private fun applyContainerStyle(containerView: LinearLayout, containerStyle: ContainerStyle) {
        val basePadding = DimensionUtils.getPadding(containerStyle.padding, viewCreationMeta.deviceDimensions)
        // When both a background and a border exist, padding grows by the border radius in pixels
        // on every side. For example, 16 px padding with radius 8 at density 2.0 gives 32 px.
        val margin = if (containerStyle.background != null &&
            containerStyle.border != null
        ) {
            // in case background and border are both present, pad the content by the border radius
            (containerStyle.border.radius * density).toInt()
        } else 0
        containerView.setPadding(
            basePadding.left + margin,
            basePadding.top + margin,
            basePadding.right + margin,
            basePadding.bottom + margin
        )

        // A plain color, replaced by the drawable below when a border exists.
        if (containerStyle.background?.color != null) {
            containerView.setBackgroundColor(
                ViewStyleHelper.getColor(containerStyle.background.color)
            )
        }

        // The border drawable also carries the color, because setting it replaces the plain color
        // set above.
        if (containerStyle.border != null) {
            val backgroundDrawable = ViewStyleHelper.createBorderDrawable(containerStyle.border, density)
            containerStyle.background?.let {
                if (it.color != null) {
                    backgroundDrawable.setColor(ViewStyleHelper.getColor(it.color))
                }
            }
            ViewStyleHelper.setBackgroundDrawable(containerView, backgroundDrawable)
        }
    }

    /**
     * Creates the layout params for the background image view of a container.
     */
    private fun createBackgroundLayoutParams(
        containerStyle: ContainerStyle,
        backgroundView: ImageView,
        computedDimensions: Dimensions,
        isPrimaryContainer: Boolean,
        excludeDimensions: Dimensions
    ): RelativeLayout.LayoutParams {
        // With any display mode, the image fills its parent and further styling goes to the
        // resizeable builder. If the builder is not resizeable, an error is logged and the
        // match-parent params are still returned.
        return if (InAppStateHolder.forPayload(payload).displayMode != null) {
            val layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            val builder = nudgeBuilder
            if (builder is ResizeableNudgeBuilder) {
                builder.styleBackgroundImage(containerStyle, backgroundView)
            } else {
                sdkInstance.logger.log(1) { resizeableNudgeErrorMessage() }
            }
            layoutParams
        } else {
            // For example, computed 600x800 with exclusions of 40x60 gives 560x740 for a
            // non-primary container, and 560x800 for the primary one.
            val imageBgHeight: Int = if (!isPrimaryContainer) {
                computedDimensions.height - excludeDimensions.height
            } else {
                computedDimensions.height
            }
            RelativeLayout.LayoutParams(computedDimensions.width - excludeDimensions.width, imageBgHeight)
        }
    }

    private fun resizeableNudgeErrorMessage(): String {
        return "$tag getBackgroundViewSize() : error styling resizeable nudge."
    }

    private fun measureView(view: View): Dimensions {
        // A measure spec of 0 means UNSPECIFIED with size 0, so the view reports its natural size
        // without constraints.
        view.measure(0, 0)
        return Dimensions(view.measuredWidth, view.measuredHeight)
    }

    private fun findWidgetByType(
        list: List<ContainerItem>,
        type: ElementType
    ): ContainerItem? {
        // Returns the first item of the type in list order, or null for an empty list or no match.
        for (item in list) {
            if (item.type == type) {
                return item
            }
        }
        return null
    }

    private fun createContainerMessage(): String {
        return "$tag createContainer() : "
    }

    private fun containerSkippedMessage(container: InAppContainer): String {
        return "$tag createContainer() : Display type of container is false. Will not create container. $container"
    }

    private fun widgetSkippedMessage(widget: InAppWidget): String {
        return "$tag createContainer() : Display type of widget is false. Will not create widget. $widget"
    }

    private fun createContainerDoneMessage(container: InAppContainer): String {
        return "$tag createContainer() : " + container.style
    }

    companion object {

        /**
         * Prefix for every log message from this class.
         */
        private const val tag = "InApp_9.9.1_NativeViewEngine"

        /**
         * Offset added to container ids to form the view ids of the base layout and of each linear
         * layout.
         */
        const val primaryContainerIdConstant = 20000
    }
}
