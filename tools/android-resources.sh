#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of every AAR on the class paths,
# then runs Debian's aapt to make R (the app's and each library's) and the resource package
# that Robolectric loads, and writes Robolectric's test_config.properties.
set -euo pipefail
base=$1
target=$base/target
fw=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 folder of .aar files, $2 classes folder
  for aar in "$1"/*.aar; do
    dir=$1/unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir" "$2"
    unzip -oq "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -oq "$jar" -d "$2"; fi
    done
  done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

res=(-S "$base/src/main/res" -S "$target/aar/unpacked/com.android.support.appcompat-v7/res")
packages=()
for dir in "$target"/aar/unpacked/*; do
  if [ -d "$dir/res" ] && [ "$(basename "$dir")" != com.android.support.appcompat-v7 ]; then
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -I "$fw" \
  -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"

config=$target/generated-test-config/com/android/tools
mkdir -p "$config" "$target/assets"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.welmeza.voice
PROPS
