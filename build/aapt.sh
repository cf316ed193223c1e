#!/bin/bash
# Puts the classes of the AAR libraries on the class path, and compiles the app's and the libraries'
# resources with Debian's aapt into R.java and a resource apk, which Robolectric reads.
set -e
t=target
mkdir -p $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res) pkgs=()
unpack() { # aar file, folder that receives its classes
  local d=${1%.aar}
  rm -rf "$d"; unzip -q "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
}
# the app's assets and, for Robolectric only, the tests' own resources and assets
for a in src/main/assets src/test/assets; do if [ -d $a ]; then res+=(-A $a); fi; done
if [ -d src/test/res ]; then res+=(-S src/test/res); fi
for a in $t/aar/*.aar; do unpack "$a" $t/classes; done
for a in $t/aar-test/*.aar; do [ -e "$a" ] && unpack "$a" $t/test-classes; done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.eldevan.semongko\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
