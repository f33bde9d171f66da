#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library's .aar files, puts their
# classes on the compile classpath, and generates R (com.brilarix.full and each aar's package) with
# Debian's aapt from src/main/res plus every aar's res folder.
set -euo pipefail
base=$1
target=$base/target
gen=$2
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-exploded" "$gen"
mkdir -p "$target/aar-exploded" "$target/classes" "$target/test-classes/com/android/tools" "$gen"
res=()
packages=()
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
    dir=$target/aar-exploded/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    case $aar in
        */test-aars/*) classes=$target/test-classes ;;
        *) classes=$target/classes
           packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
           if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi ;;
    esac
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'; fi
done
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I "$framework" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.brilarix.full
PROPS
