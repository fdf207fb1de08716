#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that it resolved (their classes to
# target/classes, test ones to target/test-classes) and links all resources and assets with Debian's
# aapt into target/app.apk, the APK that Robolectric reads. Called by pom.xml: $1 main AARs, $2 test AARs.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar target/r && mkdir -p target/aar target/r target/classes target/test-classes
res=(-S src/main/res -S "$cap/res")
packages=()
unpack() { # unpack AAR-LIST CLASS-FOLDER
  local aar dir jar
  for aar in ${1//:/ }; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    [ "$2" = target/classes ] || continue
    if [ -d "$dir/res" ]; then
      # aapt v1 reads no <id> element, and android:lStar (API 31) is not in Debian's framework-res.
      find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's/"android:lStar"/"android_lStar" format="float"/g' -e 's/android:lStar="[^"]*"//g' {} +
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
}
unpack "$1" target/classes
unpack "$2" target/test-classes
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
  -A src/main/assets -A "$cap/assets" -J target/r --custom-package com.getcapacitor.android \
  --extra-packages "$extra" -F target/app.apk
# Update APKs for the download tests: real archives from a one-line manifest, no kept test data.
apk() { # apk NAME PACKAGE VERSION-CODE
  mkdir -p "target/test-apk/$1"
  echo "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"$2\" android:versionCode=\"$3\"/>" \
    > "target/test-apk/$1/AndroidManifest.xml"
  aapt package -f -M "target/test-apk/$1/AndroidManifest.xml" -I "$framework" -F "target/test-apk/$1.apk"
}
apk update ru.garvara.app 2
apk other ru.garvara.other 2
