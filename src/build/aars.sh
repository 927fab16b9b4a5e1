#!/usr/bin/env bash
# Build step (called by pom.xml at initialize): unpacks each AAR copied to target/aars, readies copies
# of their resources for Debian's aapt v1, then builds the resource APK and every R class of each app.
# Usage: aars.sh TARGET_DIR MANIFEST APP_NAME [MANIFEST APP_NAME ...]
set -euo pipefail
top=$(pwd)
t=$1; shift
cd "$t"
mkdir -p aar
for f in aars/*.aar; do
  n=$(basename "$f" .aar); d=aar/$n
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$f" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$d" || [ $? -eq 11 ]
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e '/<attr name="android:lStar"\/>/d' \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    fi
    touch "$d/.done"
  fi
done
res=() pkgs=()
for d in aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
rm -rf generated-sources/r; mkdir -p generated-sources/r
while [ $# -gt 0 ]; do
  aapt package -f -m -M "$top/$1" -I /usr/share/android-framework-res/framework-res.apk \
    -S "$top/src/main/res" "${res[@]}" --auto-add-overlay --non-constant-id \
    --extra-packages "$extra" -J generated-sources/r -F "$2.ap_"
  shift 2
done
# The app's own packages keep the R.java files of src/main/java (res/values/public.xml keeps their ids).
rm -rf generated-sources/r/fr/alvoro
