#!/usr/bin/env bash
# Unzips the AARs that Maven copied, puts their classes into target/classes and runs Debian's
# aapt over the app's res and every AAR's res: R.java for the app and each library package,
# and the resource APK that Robolectric loads (test_config.properties).
# Usage: aapt.sh BASEDIR AAR_DIR R_DIR TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
base=$1 aars=$2 rdir=$3 target=$4 framework=$5
mkdir -p "$rdir" "$target/classes"
res_args=(-S "$base/src/main/res")
packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -A "$base/src/main/assets" \
    -I "$framework" \
    "${res_args[@]}" \
    -J "$rdir" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"
