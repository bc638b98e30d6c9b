#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that Maven copied (their classes go on the class
# paths), runs Debian's aapt for R.java and the resource apk, and writes Robolectric's test config.
set -eu
dir=$1
cd "$(dirname "$0")"
rm -rf "$dir/unpacked" "$dir/classes" "$dir/r" "$dir/config"
mkdir -p "$dir/classes/compile" "$dir/classes/test" "$dir/r" "$dir/config/com/android/tools"
res=() packages=()
for aar in "$dir"/files/*/*.aar; do
  scope=compile
  [ "$(basename "$(dirname "$aar")")" = test ] && scope=test
  out=$dir/unpacked/$(basename "$aar" .aar)
  mkdir -p "$out" && unzip -qo "$aar" -d "$out"
  [ -f "$out/classes.jar" ] && unzip -qo "$out/classes.jar" -d "$dir/classes/$scope"
  if [ $scope = compile ] && [ -n "$(ls -A "$out/res" 2>/dev/null)" ]; then
    res+=(-S "$out/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$dir/r" -F "$dir/resources.ap_"
cat > "$dir/config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$dir/resources.ap_
android_custom_package=com.renravik.vrxt
PROPS
