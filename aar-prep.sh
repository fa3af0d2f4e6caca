#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin), after maven-dependency-plugin copied every
# AAR of the build (all scopes) to target/aar/.
#  1. unpacks each AAR; its classes.jar (+ libs/*.jar) is extracted into target/classes,
#     which is on both javac's and surefire's class path;
#  2. runs Debian's aapt over src/main/res + the AARs' res/ -> target/resources.apk and
#     R.java for the app and (--extra-packages) for every library with resources;
#  3. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
# AARs whose res/ is NOT merged (regex on the AAR manifest's package): the old support
# library's resources clash with androidx appcompat's ("already defined with incompatible format")
RES_EXCLUDE=${RES_EXCLUDE:-'^android\.support\.'}

rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

# The welcome placeholder (a solid blue image) and assets/package.zip (from src/main/package-zip) are
# binary, so they are kept as text and made here.
mkdir -p "$T/gen-res/drawable" "$T/gen-assets"
base64 -d > "$T/gen-res/drawable/welcome.png" <<'PNG'
iVBORw0KGgoAAAANSUhEUgAAAFoAAACgCAIAAAADw+wqAAAA1UlEQVR42u3QMQ0AAAgDsCnBIpJmlQ8VTaqgmS0vCnTo0KFDhw4dOnTo0KFDhw4dOnTo0IEOHTp06NChQ4cOHTp06NChQ4cOHTp0oEOHDh06dOjQoUOHDh06dOjQoUOHDh3o0KFDhw4dOnTo0KFDhw4dOnTo0KFDBzp06NChQ4cOHTp06NChQ4cOHTp06NCBDh06dOjQoUOHDh06dOjQoUOHDh06dFjQoUOHDh06dOjQoUOHDh06dOjQoUMHOnTo0KFDhw4dOnTo0KFDhw4dOnTo0MH2AAsX7tCHUmYIAAAAAElFTkSuQmCC
PNG
cp -r src/main/assets/. "$T/gen-assets/"
jar cfM "$T/gen-assets/package.zip" -C src/main/package-zip package

res_args=(-S src/main/res -S "$T/gen-res")
pkgs=()
for aar in "$T"/aar/*.aar; do
  [ -e "$aar" ] || continue
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
  done
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && ! [[ "$pkg" =~ $RES_EXCLUDE ]]; then
    # aapt (v1) does not know aapt2's <id name="x"/> shorthand
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' {} +
    # android:lStar (API 31, androidx.core >= 1.7) is unknown to the API-29 framework-res.apk:
    # keep the R field ColorStateListItem_android_lStar via a local attr, drop its uses
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#; s# android:lStar="[^"]*"##g' {} +
    res_args+=(-S "$d/res")
    pkgs+=("$pkg")
  fi
done

asset_args=(-A "$T/gen-assets")
extra=$(IFS=:; echo "${pkgs[*]:-}")

cmd=(aapt package -f -m --auto-add-overlay
     -M src/main/AndroidManifest.xml "${res_args[@]}" "${asset_args[@]}"
     -I "$FW" -J "$T/generated-sources/r" ${extra:+--extra-packages "$extra"}
     -F "$T/resources.apk")
if ! "${cmd[@]}"; then echo "aapt failed: ${cmd[*]}" >&2; exit 1; fi

root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/resources.apk
android_custom_package=$APP_PKG
PROPS
