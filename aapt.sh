#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library's AARs, which Maven
# puts on no class path, into target/classes, makes R with Debian's aapt and tells Robolectric
# where the app's manifest and compiled resources are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar-x"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=() pkgs=()
for a in "$t"/aar/*.aar; do
    d=$t/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] || continue
        unzip -qo "$j" -x 'META-INF/*' -d "$t/classes" || [ $? = 11 ]
    done
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.cyviria.spm
END
