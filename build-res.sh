#!/bin/bash
# Called by the pom before compiling. Maven puts no AAR on a class path, so this unpacks the AARs
# that maven-dependency-plugin copied to target/aar, puts their classes into target/classes, and
# links the app's resources with theirs through Debian's aapt: R.java for the app and for every
# library package, and target/res.apk (resources and assets) that Robolectric reads.
set -e
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/generated-sources/r
RES=(-S src/main/res)
PACKAGES=()
for aar in $(cd $T/aar && find . -name '*.aar' | sort); do
    dir=$T/aar-x/$(echo "${aar#./}" | tr / _)
    unzip -q -o $T/aar/$aar -d $dir
    for jar in $dir/classes.jar $dir/libs/*.jar; do
        [ -f $jar ] && unzip -q -o $jar -d $T/classes
    done
    [ -d $dir/res ] && RES+=(-S $dir/res)
    PACKAGES+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages "$(printf '%s\n' "${PACKAGES[@]}" | sort -u | paste -sd:)" -F $T/res.apk
