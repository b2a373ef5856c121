#!/usr/bin/env bash
# Run by Maven (pom.xml) before the compile, with Capacitor's src/main as $1. Unpacks the AARs that
# Maven copied to target/aars, puts their classes into target/classes, and links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/resources.ap_, with the R
# classes of Capacitor and of each AAR. The app's R is the committed src/main/java/com/lannonex/tv/R.java.
set -euo pipefail
capacitor=$1
out=target/generated-sources/aapt
rm -rf target/aar "$out"
mkdir -p target/aar target/classes "$out" target/test-classes/com/android/tools
res=() packages=com.getcapacitor.android
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 reads neither <id name="x"/> nor core's API 31 attribute android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"/<item type="id" name="\1"/g' \
            -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$capacitor/res" "${res[@]}" \
    -A "$capacitor/assets" --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out" -F target/resources.ap_
rm "$out/com/lannonex/tv/R.java"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_merged_assets=$capacitor/assets
android_custom_package=com.lannonex.tv
PROPERTIES
