#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied to target/aars
# (their classes into target/classes), makes R for the app and each AAR with aapt 1, and writes the
# config through which Robolectric finds the manifest and the compiled resources.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
gen=$target/generated-sources/r
rm -rf "$target/aar" "$gen"
mkdir -p "$target/classes" "$gen" "$target/test-classes/com/android/tools"
res=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 does not know aapt2's <id name=".."/>.
        { grep -rlZ '<id name=' "$dir/res" || true; } | xargs -0 -r sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g'
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
# Copies of an older version must not stay behind.
rm -f "$target"/aars/*.aar
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -m -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cylabex.recompileapk
PROPERTIES
