#!/bin/sh
# Unpacks the classes of the AARs that Maven copied to target/aar/{main,test} into target/classes
# or target/test-classes, and compiles an R class for each from its R.txt, with distinct ids of
# the form 0x7fTTNNNN (AARs ship no R class; View tag keys must be resource ids).
set -e
cd target
for kind in main test; do
  out=classes; [ $kind = test ] && out=test-classes
  mkdir -p $out r/$kind
  for aar in aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=x/$(basename "$aar" .aar); rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -s "$dir/R.txt" ] || continue
    awk -v pkg="$pkg" '
      { if (!($2 in index_of)) { index_of[$2] = ++types; order[types] = $2 } }
      $1 == "int[]" { v = $0; sub(/^[^{]*/, "", v); body[$2] = body[$2] "public static int[] " $3 " = " v ";\n"; next }
      $2 == "styleable" { body[$2] = body[$2] "public static int " $3 " = " $4 ";\n"; next }
      { body[$2] = body[$2] sprintf("public static int %s = 0x7f%02x%04x;\n", $3, index_of[$2], count[$2]++) }
      END { print "package " pkg ";\npublic final class R {"
            for (i = 1; i <= types; i++) print "public static final class " order[i] " {\n" body[order[i]] "}"
            print "}" }' "$dir/R.txt" > "r/$kind/$pkg.java"
  done
  set -- r/$kind/*.java
  [ -e "$1" ] && for f in "$@"; do mkdir -p r/src; cp "$f" r/src/R.java; javac -nowarn -d $out r/src/R.java; done
done
exit 0
