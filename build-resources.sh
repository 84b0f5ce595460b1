# Run by Maven (generate-sources): unpacks the AARs onto the class path and compiles res/ and
# assets/ with Debian's aapt into R (Java package clock) and the resource apk Robolectric reads.
set -e
T=target S= P=
M=src/main/AndroidManifest.xml
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $T/classes
  [ -z "$(ls $d/res 2>/dev/null)" ] || S="$S -S $d/res"
  [ ! -s $d/R.txt ] || P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
# aapt v1 rejects AAPT2's <id name=".."/> and a format="" on a reused android: attribute
sed -i -e 's|<id name=|<item type="id" name=|' -e 's|<attr format="[^"]*" name="android:|<attr name="android:|' \
  $(find $T/aar -path '*/res/values*/*.xml')
mkdir -p $T/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M $M -S src/main/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/r --custom-package clock --extra-packages ${P#:} -F $T/app.ap_
printf 'android_merged_manifest=%s/%s\nandroid_resource_apk=%s/%s/app.ap_\n' $PWD $M $PWD $T \
  > $T/test-classes/com/android/tools/test_config.properties
