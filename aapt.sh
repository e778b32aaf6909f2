#!/bin/bash
# Puts the classes of the AARs that Maven copied to target/aar on the class path (target/classes,
# or target/test-classes for test-only AARs) and links all resources with Debian's aapt into
# target/resources.ap_ plus R.java for the app and for every library package.
set -e
cd "$(dirname "$0")"
T=target; mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
for a in $T/aar/*.aar; do d=${a%.aar}; [ -d $d ] || unzip -qqo $a -d $d; done
res=(); pkgs=()
for d in $T/aar/*/; do
  out=$T/classes; case $d in *androidx.test*) out=$T/test-classes;; esac
  [ -f $d/classes.jar ] && { unzip -qqo $d/classes.jar -x 'META-INF/*' -d $out || [ $? = 11 ]; }
  [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] && res+=(-S $d/res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$p" ] && pkgs+=($p)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.unloaded.android
P
