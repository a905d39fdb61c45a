#!/usr/bin/env bash
# Compiles the app's, Capacitor's ($1) and the AARs' resources with Debian's aapt into target/app.ap_,
# with R classes for every package in target/gen, and unpacks each AAR's classes into target/classes.
set -e
cd target
rm -rf aar gen && mkdir -p aar gen classes
res=() packages=com.getcapacitor.android
for file in aars/*.aar; do
  dir=aar/$(basename "$file" .aar)
  unzip -qo "$file" -d "$dir"
  unzip -qo "$dir/classes.jar" -d classes
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
# aapt1 knows neither android:lStar nor <id> elements written without <item>.
sed -i '/android:lStar/d' aar/core-1.15.0/res/values/values.xml
sed -i 's/<id name=/<item type="id" name=/' aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res -S "$1/res" "${res[@]}" -A "$1/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.ap_ --extra-packages "$packages"
# The committed R classes stand for these two.
rm gen/com/raltatia/wallet/R.java gen/androidx/coordinatorlayout/R.java
