#!/usr/bin/env bash
# Build step called by Maven (generate-sources): unpacks the AARs that copy-dependencies left in
# target/aars (classes into target/classes, resources into target/aar-res) and packs the app's
# resources with Debian's aapt into target/resources.ap_, with R classes for the libraries.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-res $T/generated-sources/aapt && mkdir -p $T/classes $T/aar-res $T/generated-sources/aapt
res_args=() pkgs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar) tmp=$T/aar-tmp/$name
  rm -rf "$tmp" && mkdir -p "$tmp" && unzip -qo "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  if [ -d "$tmp/res" ]; then
    mv "$tmp/res" $T/aar-res/$name
    # aapt 10 knows neither <id name=.../> in values files nor the API 31 attribute android:lStar.
    find $T/aar-res/$name -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res_args+=(-S $T/aar-res/$name)
  fi
  if [ -s "$tmp/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf $T/aar-tmp
# framework-res here is API 29, which has no foregroundServiceType "microphone" (API 30).
sed -E 's/ android:foregroundServiceType="[a-zA-Z|]+"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id -M $T/AndroidManifest.xml -S src/main/res \
  "${res_args[@]}" --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/resources.ap_ -J $T/generated-sources/aapt
# The app's own R.java (ids pinned by res/values/public.xml) lives in src/main/java.
rm -f $T/generated-sources/aapt/tech/velvilix/uho/R.java
# core reads android:lStar, dropped above; it points at core's own lStar attribute instead.
sed -i -E 's/^(\s*)public static int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static int ColorStateListItem_android_lStar = \2;/' \
  $T/generated-sources/aapt/androidx/core/R.java
