#!/usr/bin/env bash
# Run by Maven at generate-sources, after the AARs are copied to target/aars: unpacks each AAR's
# classes into target/classes, links every resource with Debian's aapt into the apk that
# Robolectric loads, and writes the R classes of Capacitor and of each AAR.
set -euo pipefail
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/generated-sources/r target/classes/com/android/tools
resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
    if [ -d "$dir/res" ]; then
        # This aapt rejects <id name="..."/> in values files; the same id as an item links.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        resources+=(-S "$dir/res")
    fi
    if [ -f "$dir/R.txt" ]; then packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"); fi
done
aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" -A "$capacitor/assets" \
    -m --custom-package com.getcapacitor.android --extra-packages "${packages#*:}" \
    -J target/generated-sources/r -F target/resources.apk
echo "android_resource_apk=$PWD/target/resources.apk" > target/classes/com/android/tools/test_config.properties
