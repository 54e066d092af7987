#!/usr/bin/env bash
# Makes R for the app and for each library package, and the resource APK that Robolectric loads,
# with Debian's aapt; puts each AAR's classes on the class path and tells Robolectric where all is.
set -euo pipefail
target=$1
aars=$target/aar
res=()
packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then mkdir -p "$dir" && (cd "$dir" && jar xf "$aar" classes.jar res AndroidManifest.xml); fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
if [ ! -e "$target/classes/androidx" ]; then
  for jar in "$aars"/*/classes.jar; do
    (cd "$target/classes" && jar xf "$jar")
  done
  rm -rf "$target/classes/META-INF"
fi
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.prisadex.beyond
PROPS
