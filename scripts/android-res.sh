#!/bin/bash
# Unpacks the support library's AARs into the build and runs Debian's aapt to make the R classes
# and the resource package that Robolectric loads. Run by Maven at generate-sources.
set -euo pipefail
ROOT=$(pwd)
T="${1:-$ROOT/target}"
MANIFEST="$ROOT/src/main/AndroidManifest.xml"
mkdir -p "$T/unpacked" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES_ARGS=()
PACKAGES=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/unpacked/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
    [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$T"/test-aars/*.aar; do
    dir="$T/unpacked/test-$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$T/test-classes" -x 'META-INF/*'
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m -J "$T/generated-sources/r" -M "$MANIFEST" -S "$ROOT/src/main/res" "${RES_ARGS[@]}" \
    --auto-add-overlay --custom-package com.pelladex.client --extra-packages "$EXTRA" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=com.pelladex.client
PROPS
