#!/bin/bash
# Called by the build: unpacks the AARs that Maven copied to target/aar, puts their classes in
# target/classes, and makes R (the app's and each library's) and target/res.apk with Debian's aapt.
set -e
cd target
mkdir -p classes gen
res=() pkgs=
for a in aar/*.aar; do
  d=${a%.aar}
  mkdir -p $d
  (cd $d && jar xf ../${a#aar/})
  (cd classes && jar xf ../$d/classes.jar)
  [ -d $d/res ] && res+=(-S $d/res)
  [ -s $d/R.txt ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" --auto-add-overlay \
  --extra-packages ${pkgs#:} -I /usr/share/android-framework-res/framework-res.apk -J gen -F res.apk
