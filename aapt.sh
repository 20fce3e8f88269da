#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied to target/aar,
# puts their classes in target/classes, links the app's res/ with theirs by Debian's aapt into the
# resource package that Robolectric reads, and writes the R classes of the AARs' packages.
set -e
t=target
rm -rf $t/aars $t/generated-sources/r
mkdir -p $t/aars $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res)
packages=
for aar in $t/aar/*.aar; do
    d=$t/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    if [ -d "$d/res" ]; then
        # aapt 1 reads a bare id only as <item type="id"/>
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res+=(-S "$d/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -J $t/generated-sources/r --extra-packages "${packages#:}" -F $t/resources.ap_
# The first commit's own R classes stand for these two.
rm $t/generated-sources/r/com/evmefen/app/R.java $t/generated-sources/r/androidx/fragment/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.evmefen.app
END
