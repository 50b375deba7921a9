#!/bin/sh
# Puts the AARs' classes on the class path, and makes their R classes and the app's resource apk
# with Debian's aapt. Run by Maven at process-resources: sh android-res.sh <aar dir> <classes dir> <apk>
set -e
aars=$1; classes=$2; apk=$3
res=""; packages=""
for a in "$aars"/*.aar; do
    d=${a%.aar}
    rm -rf "$d"; mkdir -p "$d" "$classes"
    (cd "$d" && jar xf "$a" classes.jar AndroidManifest.xml res)
    (cd "$classes" && jar xf "$d/classes.jar")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    if [ -d "$d/res" ]; then
        # aapt knows ids only as items, and its framework (API 29) has no android:lStar.
        find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res="$res -S $d/res"
    fi
done
mkdir -p "$aars/r"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    $res -m -J "$aars/r" --extra-packages "${packages#:}" -F "$apk"
javac -nowarn -d "$classes" $(find "$aars/r" -name R.java)
