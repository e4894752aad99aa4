#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) right after maven-dependency-plugin has copied
# the AARs: target/aar/main = compile scope, target/aar/all = every scope (tests included).
#  1. classes.jar (+ libs/*.jar) of each AAR -> target/classes, of test-only AARs -> target/test-classes
#  2. one aapt run over src/main/res + every AAR's res/:
#     R.java for the app package and for every AAR package with a non-empty R.txt (target/generated-sources/r)
#     and the resource APK target/android/resources.ap_ that Robolectric loads
#  3. target/test-classes/com/android/tools/test_config.properties, the file Android's build writes for Robolectric
# The manifest used (target/android/AndroidManifest.xml) is the app's plus the <application> children of
# src/test/AndroidManifest.xml; AAR manifests are not merged.
# Needs: apt-get install -y aapt android-framework-res
set -euo pipefail
shopt -s nullglob
B=$1   # ${project.basedir}
T=$2   # ${project.build.directory}
A=$T/android
MANIFEST=$B/src/main/AndroidManifest.xml
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] ||
  { echo "prepare-android: needs Debian's aapt: apt-get install -y aapt android-framework-res" >&2; exit 1; }

rm -rf "$A" "$T/generated-sources/r"
mkdir -p "$A/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

# 1. classes
for f in "$T"/aar/all/*.aar; do
  n=$(basename "$f" .aar)
  d=$A/aar/$n
  unzip -qo "$f" -d "$d"
  out=$T/test-classes
  [ -f "$T/aar/main/$n.aar" ] && out=$T/classes
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    unzip -qo "$j" -d "$out"
  done
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"

# 2. manifest for aapt and Robolectric: the app's + the test additions
M=$A/AndroidManifest.xml
if [ -f "$B/src/test/AndroidManifest.xml" ]; then
  { sed '/<\/application>/,$d' "$MANIFEST"
    sed '1,/<application[^>]*>/d; /<\/application>/,$d' "$B/src/test/AndroidManifest.xml"
    sed -n '/<\/application>/,$p' "$MANIFEST"; } > "$M"
else
  cp "$MANIFEST" "$M"
fi

# resources: app res first (aapt gives the leftmost -S priority), then each AAR's res
# aapt (v1) lacks aapt2's <id name="x"/> shorthand: write it as <item type="id">; and Debian's framework-res
# is API 29, without android:lStar (API 31) that androidx.core's ColorStateListItem styleable names: a local
# attr android_lStar keeps the field R.styleable.ColorStateListItem_android_lStar that core's code reads
find "$A/aar" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' \
  -e 's|<attr name="android:lStar" */>|<attr name="android_lStar" format="float"/>|g' {} +
res=(-S "$B/src/main/res")
pkgs=()
for d in "$A"/aar/*/; do
  [ -n "$(find "$d/res" -type f 2>/dev/null | head -1)" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
assets=()
[ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$M" "${res[@]}" "${assets[@]}" -I "$FRAMEWORK" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$A/resources.ap_"

# the app's own R stays src/main/java/net/dalrivik/posnative/R.java (public.xml pins its ids): drop aapt's copy
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
rm -f "$T/generated-sources/r/${app_pkg//.//}/R.java"

# 3. Robolectric reads this from the test class path (keys as written by the Android Gradle plugin)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$M
android_resource_apk=$A/resources.ap_
android_custom_package=$app_pkg
EOF
echo "prepare-android: $(ls "$T"/aar/all/*.aar | wc -l) AARs, R for $app_pkg + ${#pkgs[@]} library packages"
