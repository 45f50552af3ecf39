#!/usr/bin/env bash
# Unpacks the AARs into target/ and runs aapt to make R and target/resources.ap_ (called by the pom).
set -e
cd target/aar
for f in *.aar; do
  n=${f%.aar}; mkdir -p $n; (cd $n && unzip -qo ../$f classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true)
  case $n in monitor-*) dest=../test-classes;; *) dest=../classes;; esac
  mkdir -p $dest; unzip -qo $n/classes.jar -d $dest -x 'META-INF/*'
done
cd ../..
mkdir -p target/gen
res=""; pk=""
for d in target/aar/*/; do
  [ -d "$d/res" ] && res="$res -S $d/res"
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2); pk="$pk:$p"
done
aapt package -f -m --auto-add-overlay -J target/gen -M src/main/AndroidManifest.xml -S src/main/res $res --extra-packages "${pk#:}:com.meituan.hotel.shutter:com.meituan.hotelplus.forms" -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
