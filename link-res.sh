#!/bin/bash
# Run by Maven (generate-sources): unzips the AARs (classes into target/classes), links every
# resource with aapt into target/resources.ap_ and R classes into target/gen, and tells Robolectric.
set -e
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d target/classes
  [ -d $d/res ] || continue
  grep -rl '<id name=' $d/res | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
  res+=(-S $d/res) pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
rm -rf target/gen; mkdir -p target/gen target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/gen --extra-packages $pkgs -F target/resources.ap_
rm target/gen/com/zalrevan/pos/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.zalrevan.pos\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
