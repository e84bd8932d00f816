#!/bin/sh
# Run by the build (pom.xml): unpacks the androidx AARs that copy-dependencies put in target/,
# puts their classes where javac and surefire look, makes R with Debian's aapt and writes the
# resource package and the config that Robolectric loads.
set -e
T=target
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=""
pkgs=""
unpack() { # $1 AAR, $2 where its classes go
    d=$T/aar/$(basename "$1" .aar)
    unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
}
for f in $T/aar-files/*.aar; do
    unpack "$f" $T/classes
    d=$T/aar/$(basename "$f" .aar)
    if [ -d "$d/res" ]; then
        # aapt 1 reads <item type="id" name="x"/>, not <id name="x"/>
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $d/res"
    fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
for f in $T/test-aar-files/*.aar; do
    if [ ! -f "$T/aar-files/$(basename "$f")" ]; then unpack "$f" $T/test-classes; fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --custom-package siwo.osuitex.app --extra-packages "${pkgs#:}" -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=siwo.osuitex.app\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
