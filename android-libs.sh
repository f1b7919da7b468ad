#!/usr/bin/env bash
# Called by pom.xml (generate-sources), where Maven can't: unpacks the copied jars and AARs into
# target/classes (test ones into target/test-classes), makes the libraries' R classes and the
# resource apk with Debian's aapt, and tells Robolectric where the manifest and resources are.
set -euo pipefail
T=target
# Done already, unless a file it reads changed since.
[ -f $T/android-libs.done ] && [ -z "$(find pom.xml "$0" src/main/AndroidManifest.xml src/main/res -newer $T/android-libs.done)" ] && exit 0
res=() pkgs=()
unpack() { # $1 copied libraries, $2 classes folder
  mkdir -p "$2"
  for f in "$1"/*; do
    if [[ $f == *.jar ]]; then unzip -qqo "$f" -d "$2"; continue; fi
    d=$T/aar/$(basename "$f" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qqo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qqo "$j" -d "$2"
    done
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
      # aapt 1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
      find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res+=(-S "$d/res")
      pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
  rm -f "$2/module-info.class"
}
unpack $T/libs/main $T/classes
unpack $T/libs/test $T/test-classes
rm -rf $T/r && mkdir -p $T/r
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -m -J $T/r -F $T/resources.ap_
# The app's own R is the committed src/main/java/com/eltatec/wear/R.java.
rm $T/r/com/eltatec/wear/R.java
javac -nowarn -d $T/classes $(find $T/r -name R.java)
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.eltatec.wear
EOF
touch $T/android-libs.done
