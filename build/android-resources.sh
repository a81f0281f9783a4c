#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class folders, and runs
# Debian's aapt once to make the R classes and the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
APP_PACKAGE=com.welsaza.nv.enventa.mobile.shop
rm -rf $T/aar/exploded $T/generated-sources/aapt
mkdir -p $T/aar/exploded $T/classes $T/test-classes $T/generated-sources/aapt $T/generated-test-resources/robolectric/com/android/tools

res_args=() packages=()
for scope in main test; do
    classes=$T/classes; [ $scope = test ] && classes=$T/test-classes
    for aar in $T/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=$T/aar/exploded/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && { unzip -q -o "$jar" -d $classes -x 'META-INF/*' >/dev/null 2>&1 || [ $? = 11 ]; }
        done
        if [ $scope = main ] && [ -d "$dir/res" ]; then
            # aapt 1 knows neither aapt2's <id name=…/> nor the API 31 attribute android:lStar.
            find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
                -e 's/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g' {} +
            res_args+=(-S "$dir/res")
        fi
        if [ $scope = main ] && [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package $APP_PACKAGE --extra-packages "$extra" \
    -J $T/generated-sources/aapt -F $T/resources.ap_

cat > $T/generated-test-resources/robolectric/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
