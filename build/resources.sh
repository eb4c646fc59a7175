#!/bin/bash
# Android resources for the Maven build: unpacks the AARs that maven-dependency-plugin copied to
# target/aar, runs aapt for R.java (into $1) and target/resources.ap_, merges the AAR classes into
# target/aar-classes.jar and writes the test_config.properties through which Robolectric finds the
# app's resources, manifest and assets.
set -e
target=$PWD/target
r_dir=$1
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$r_dir"
mkdir -p "$unpacked/classes" "$r_dir"

res_dirs=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
        # aapt 1 does not know <id name="x"/>.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$unpacked/classes"
    fi
done
rm -f "$target/aar-classes.jar" "$unpacked/classes/META-INF/MANIFEST.MF"
(cd "$unpacked/classes" && jar cf "$target/aar-classes.jar" .)

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_dirs[@]}" \
    -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$r_dir" -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.dordetra.animated_kanji_viewer
EOF
