#!/bin/bash
# Makes R (target/generated-sources/r) and target/resources.ap_ with Debian's aapt, from the app's manifest and res and
# the res of each AAR that android-libs unpacked, linked against Debian's framework-res.apk.
set -e
cd "$(dirname "$0")"
AARS=android-libs/target/aar
args=(-M src/main/AndroidManifest.xml)
[ -d src/main/res ] && args+=(-S src/main/res)
packages=com.alrovan.ipworks3ds.sdk
for d in "$AARS"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && packages="$packages:$p"
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay "${args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -J target/generated-sources/r -F target/resources.ap_
