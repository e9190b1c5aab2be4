#!/bin/bash
# Usage: aapt.sh BASEDIR TARGET CAPDIR
# - puts every AAR's classes.jar (+ libs/*.jar) into TARGET/classes
# - merges assets, packages all resources with Debian's aapt v1 (API 29 framework-res)
# - generates R.java for the app and every library package
# - writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$1; T=$2; CAP=$3
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/merged-assets"

# unzip each AAR copied by maven-dependency-plugin
rm -rf "$T/aars"; mkdir -p "$T/aars"
for f in "$T"/aar-files/*.aar; do unzip -qo "$f" -d "$T/aars/$(basename "$f" .aar)"; done

# aapt v1 does not know aapt2's <id name="x"/> shorthand
grep -rl '<id ' "$T"/aars/*/res 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

# classes of each AAR
for d in "$T"/aars/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$T/classes"; done
done

# assets: libraries first, app last (app wins)
rm -rf "$T/merged-assets"; mkdir -p "$T/merged-assets"
for d in "$T"/aars/*/assets "$CAP/assets" "$BASE/src/main/assets"; do
  [ -d "$d" ] && cp -r "$d"/. "$T/merged-assets"/
done

# res dirs: app first (highest priority), then capacitor, then AARs
RES=()
[ -d "$BASE/src/main/res" ] && RES+=(-S "$BASE/src/main/res")
RES+=(-S "$CAP/res")
PKGS=(com.getcapacitor.android)
for d in "$T"/aars/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" "${RES[@]}" \
  -A "$T/merged-assets" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$EXTRA"
# the app's own R.java is hand-written (src/main/java) with its ids pinned in res/values/public.xml
rm -f "$T/generated-sources/r/com/dalvovex/app/R.java"

mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$T/merged-assets
android_custom_package=com.dalvovex.app
PROPS
echo "aapt ok: ${#PKGS[@]} packages"
