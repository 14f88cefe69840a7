#!/bin/sh
# Run by Maven before compiling: unpacks the AARs listed in target/aars.txt, puts their classes on
# the classpath (target/classes), makes R for the app and the libraries and the resource package
# with Debian's aapt, and writes the config that Robolectric reads.
set -e
cd "$(dirname "$0")/.."
top=$(pwd)
out=$top/target
rm -rf "$out/aar"
mkdir -p "$out/aar" "$out/classes/com/android/tools" "$out/generated-sources/r"
res=""
packages=""
for aar in $(tr ':' ' ' < "$out/aars.txt"); do
    dir=$out/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            (cd "$out/classes" && jar xf "$jar")
        fi
    done
    if [ -d "$dir/res" ]; then
        res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" \
    -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.renrero.speaksms
PROPS
