#!/bin/bash
# Unpacks the library AARs that Maven copied to target/aars: their classes go into target/classes,
# their resources join the app's in one aapt run, which writes R for the app and each library.
set -e
target=$1 packages=$2
res="-S src/main/res"
for aar in "$target"/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  unzip -q -o "$dir/classes.jar" -d "$target/classes"
  [ -d "$dir/res" ] && res="$res -S $dir/res"
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -M src/main/AndroidManifest.xml -A src/main/assets $res \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" -F "$target/resources.ap_"
