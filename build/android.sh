#!/usr/bin/env bash
# Android parts that Maven does not do by itself (run by exec-maven-plugin in generate-sources):
# the classes of each AAR onto the class path (target/classes), R for the library, its debug
# screens and each AAR that has resources (Debian's aapt2), and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
fw=/usr/share/android-framework-res/framework-res.apk
manifest=$root/src/main/AndroidManifest.xml
mkdir -p "$t/aar" "$t/classes" "$t/res" "$t/test-classes/com/android/tools"

extra=ru.pelraro.lanrabex.debug
overlays=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$t/classes" && jar xf "$jar")
        done
        rm -rf "$t/classes/META-INF"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        [ -f "$t/res/$name.zip" ] || aapt2 compile --dir "$dir/res" -o "$t/res/$name.zip"
        overlays+=(-R "$t/res/$name.zip")
    fi
    if [ -s "$dir/R.txt" ]; then
        extra="$extra:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done

rm -f "$t/res/project.zip"
aapt2 compile --dir src/main/res -o "$t/res/project.zip"
overlays+=(-R "$t/res/project.zip")

rm -rf "$t/generated-sources/r"
mkdir -p "$t/generated-sources/r"
aapt2 link -o "$t/res/app.ap_" -I "$fw" --manifest "$manifest" --auto-add-overlay \
    "${overlays[@]}" --java "$t/generated-sources/r" --extra-packages "$extra" --min-sdk-version 21

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$t/res/app.ap_
android_custom_package=ru.pelraro.lanrabex
PROPS
