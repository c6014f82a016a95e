#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go into
# target/classes, their resources join one aapt run that writes every R class and the resource
# apk target/app.ap_. Then it points Robolectric at that apk and the manifest.
set -euo pipefail
framework_res="$1"
top="$(pwd)"
out="$top/target"
gen="$out/generated-sources/r"
mkdir -p "$gen" "$out/classes" "$out/test-classes/com/android/tools" "$out/aar-unpacked"
res_args=()
packages=()
for aar in "$out"/aar/*.aar; do
    dir="$out/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
    package="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    # The old support library is there for GraphView's classes; AndroidX holds its resources.
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ "$package" != android.support.* ]]; then
        # aapt v1 wants ids declared as items inside values files.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$package")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets --auto-add-overlay --extra-packages "$extra" -I "$framework_res" -F "$out/app.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/app.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.gardarix
PROPS
