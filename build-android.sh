#!/bin/sh
# Run by Maven in generate-sources. Maven puts no AAR on a class path: each AAR's classes.jar is
# unpacked into target/classes (test AARs into target/test-classes). Debian's aapt then links the
# app's resources with the AARs' ones into target/resources.apk, whose R classes are compiled into
# target/classes, and Robolectric is pointed at that APK.
set -e
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/r"
res="-S src/main/res"
pkgs=
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$d" || [ $? -eq 11 ]
    case "$aar" in */test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
    [ "$out" = "$T/classes" ] || continue
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    [ -d "$d/res" ] || continue
    # This aapt reads <id name=.../> only as <item type="id" name=.../>.
    grep -rl '<id ' "$d/res" | xargs -r sed -i 's/<id /<item type="id" /g'
    res="$res -S $d/res"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(echo "${pkgs#:}" | tr : '\n' | sort -u | paste -sd:)" \
    -J "$T/r" -F "$T/resources.apk"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
echo "android_resource_apk=$T/resources.apk" > "$T/test-classes/com/android/tools/test_config.properties"
