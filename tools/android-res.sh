#!/usr/bin/env bash
# Build step run by Maven at generate-sources (see pom.xml), given the build directory.
# Unpacks the AARs that Maven copied to <build>/aar: their classes go to <build>/classes, so that
# they are on the compile and test class paths, and their res/ goes to aapt with the app's own.
# The test AARs, in <build>/aar-test, give their classes to <build>/test-classes.
# aapt makes R.java for the app and each AAR, and the resource APK that Robolectric reads through
# com/android/tools/test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$1
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res=()
packages=()
for aar in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    classes=$target/classes
    [[ $aar == */aar-test/* ]] && classes=$target/test-classes
    if [ -f "$dir/classes.jar" ]; then
        # Exit status 1 is a warning only (an empty classes.jar).
        unzip -qq -o "$dir/classes.jar" -d "$classes" || [ $? -eq 1 ]
    fi
    [[ $aar == */aar-test/* ]] && continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 knows neither <id name="x"/> nor a format on an android: attribute in a styleable.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr [^>]*name="android:/ s# format="[^"]*"##' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_merged_assets=$base/src/main/assets
android_custom_package=com.d.jigsaw
PROPS
