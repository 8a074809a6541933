#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks the library aars that
# maven-dependency-plugin copied to target/aars, puts their classes on the classpath (target/classes),
# runs Debian's aapt over the app's and the libraries' res, and writes R for the app and for each
# library package, the resource apk and Robolectric's test_config.properties (in target/test-classes).
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
R_OUT="$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$R_OUT"

# 1. The aars: classes onto the classpath, res through the aapt1 filter (once per aar).
libs=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"
        mkdir -p "$dir/zip"
        unzip -qo "$aar" -d "$dir/zip"
        for jar in "$dir"/zip/classes.jar "$dir"/zip/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
        done
        [ -d "$dir/zip/res" ] && python3 build/resfilter.py "$dir/zip/res" "$dir/res"
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -f "$dir/zip/R.txt" ]; then
        libs+=("$dir")
    fi
done

# 2. The tiny "android" package naming the API 30+ framework attributes the libraries use.
platform="$T/android-platform.apk"
if [ ! -f "$platform" ] || [ build/android-platform/res/values/public.xml -nt "$platform" ]; then
    aapt package -f -x -M build/android-platform/AndroidManifest.xml -S build/android-platform/res \
        -F "$platform"
fi

# 3. One aapt run: the app's res first, then each library's.
res_args=(-S src/main/res)
for dir in "${libs[@]}"; do res_args+=(-S "$dir/res"); done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I "$FRAMEWORK" -I "$platform" \
    -J "$R_OUT" -F "$T/resources.ap_" --output-text-symbols "$T"

# 4. Each library package's R, from its own R.txt with the app's ids.
python3 build/libr.py "$T/R.txt" "$R_OUT" "${libs[@]}"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.bralaza.app
EOF
