#!/usr/bin/env bash
# Build step (run by Maven's antrun in generate-sources): unpacks the AARs that Maven copied to
# target/aar, puts their classes in target/classes, makes the R classes and target/resources.ap_
# with aapt, and writes the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/aapt" "$t/classes" "$t/generated-sources/r" "$t/tmp" "$t/test-classes/com/android/tools"
res=()
pkgs=()
for a in "$t"/aar/*.aar; do
  d="$t/aar-x/$(basename "$a" .aar)"
  unzip -qq -o "$a" -d "$d"
  rm -rf "$d/jni"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$t/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor API 31's android:lStar.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr format="float" name="android_lStar"/>#g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
mkdir -p src/main/assets
# Debian's framework-res is API 29: it lacks API 30+ values such as foregroundServiceType's
# microphone and specialUse, so aapt gets the manifest without that attribute. Robolectric (and a
# real Android build) read src/main/AndroidManifest.xml itself.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$t/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/aapt/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R.java (with its fixed ids) stays; public.xml gives aapt the same ids.
rm -f "$t/generated-sources/r/com/evlelor/home/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.evlelor.home
PROPS
