#!/usr/bin/env bash
# Android part of the Maven build (called by maven-antrun-plugin at generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes go to
# target/classes, so they are on the compile and test class paths), links src/main/res with the
# libraries' res through Debian's aapt into R.java (app and library packages) and a resource
# package, and writes the test_config.properties through which Robolectric reads that package.
set -euo pipefail
base="${1:-$(cd "$(dirname "$0")/.." && pwd)}"
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        # the framework-res.apk that aapt links against is Android 10 (API 29): resources that
        # only newer platforms read (-v30 and up) name attributes it lacks, so they are left out
        [ -d "$dir/res" ] && find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
        # likewise android:lStar (API 31), which core 1.7's ColorStateListItem names
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} + 2>/dev/null || true
        # aapt 1 reads <item type="id"> but not the newer <id> tag
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} + 2>/dev/null || true
        if [ -f "$dir/classes.jar" ]; then
            unzip -qo "$dir/classes.jar" -d "$target/classes"
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

assets_args=()
if [ -d "$base/src/main/assets" ]; then
    assets_args=(-A "$base/src/main/assets")
fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" \
    ${extra:+--extra-packages "$extra"} \
    "${assets_args[@]}" \
    -J "$target/generated-sources/r" \
    -F "$target/app-resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/app-resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.syrazo.trippi.quarotec
EOF
