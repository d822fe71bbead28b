#!/usr/bin/env bash
# Run by Maven in generate-sources, before javac: installs Capacitor from npm, unpacks the AARs and
# jars that Maven copied to target/aar (their classes into target/classes, androidx.test:monitor's
# into target/test-classes), links the app's, Capacitor's and the AARs' resources with Debian's
# aapt into R classes and one resource package, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
t=$top/target
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=$top/node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S "$top/src/main/res" -S "$cap/res")
packages=com.getcapacitor.android
for f in "$t"/aar/*; do
  name=$(basename "${f%.*}")
  classes=$t/classes
  [[ $name == monitor-* ]] && classes=$t/test-classes
  if [[ $f == *.jar ]]; then
    unzip -qqo "$f" -x 'META-INF/*' -d "$classes"
    continue
  fi
  d=$t/aar-unpacked/$name
  mkdir -p "$d"
  unzip -qqo "$f" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -x 'META-INF/*' -d "$classes"
  done
  [[ -d $d/res && $classes == "$t/classes" ]] || continue
  # aapt v1 knows framework-res of API 29: drop the newer attribute and the newer <id/> form.
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
    -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
  res+=(-S "$d/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
aapt package -f --auto-add-overlay --no-version-vectors -M "$top/src/main/AndroidManifest.xml" \
  "${res[@]}" -A "$top/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -m -J "$t/generated-sources/r" --extra-packages "$packages" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_resources=$top/src/main/res
android_merged_assets=$top/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.lanrivan.tracker
PROPS
