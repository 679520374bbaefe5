#!/usr/bin/env bash
# Unpacks the AARs listed in target/aars.txt (classes into target/classes, androidx.test's into
# target/test-classes) and links the app's, Capacitor's and the AARs' resources with aapt into the
# resource apk that Robolectric reads, generating the libraries' R classes.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/aar target/generated-sources/r target/test-classes/com/android/tools
res=() packages=()
for aar in $(tr ':' ' ' < target/aars.txt); do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    case $aar in */androidx/test/*) out=target/test-classes ;; *) out=target/classes ;; esac
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$out"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    if [ -d "$dir/res" ]; then
        # aapt 1 takes ids only in the <item type="id"/> form
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -S src/main/res -S $cap/res "${res[@]}" -A $cap/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ \
    -J target/generated-sources/r --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
