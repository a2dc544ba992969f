#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go into target/classes, their
# resources are merged with src/main/res by Debian's aapt into target/app.ap_ and the libraries'
# R classes (target/generated-sources/r). The app's own R.java is the committed one.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() pkgs=()
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar)
  d="$T/aar/$n"
  unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Old aapt knows neither <id name=".."/> in values nor the API 31 attribute android:lStar.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FW" -F "$T/app.ap_" -J "$T/generated-sources/r" --extra-packages "$extra"
rm -f "$T/generated-sources/r/com/ralroria/guardian/R.java"
# With android:lStar dropped, androidx.core's ColorStateListItem_android_lStar reads the library's own lStar.
find "$T/generated-sources/r" -name R.java -exec sed -i \
  's/\(public static final int ColorStateListItem_\)lStar = \([0-9]*\);/&\n        \1android_lStar = \2;/' {} +
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.ralroria.guardian
PROPS
