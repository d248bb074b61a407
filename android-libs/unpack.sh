#!/bin/bash
# Unpacks each AAR of target/aars into target/aar/<name> (res, manifest), and its classes.jar and libs/*.jar into
# target/classes. Jar signatures are left out: the merged classes are no longer the signed ones.
set -e
cd "$(dirname "$0")/target"
rm -rf aar
mkdir -p aar classes
for f in aars/*.aar; do
  n=$(basename "$f" .aar)
  unzip -qo "$f" -d "aar/$n"
  for j in "aar/$n/classes.jar" "aar/$n"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d classes -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF'
  done
done
exit 0
