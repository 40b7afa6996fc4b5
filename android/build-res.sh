#!/bin/bash
# build-res.sh res|classes <app src/main> <target dir>
#   res:     unpacks the AARs Maven copied to <target>/aar, then one Debian-aapt (v1) run over the app's
#            manifest and res plus every AAR's res: R.java for the app and each library package (one id
#            space) in <target>/generated-sources/r, and <target>/resources.ap_ with the test config
#            Robolectric reads (com/android/tools/test_config.properties).
#   classes: puts every AAR's classes.jar and libs/*.jar into <target>/classes.
# Needs: apt-get install aapt android-framework-res unzip; python3.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
mode=$1; app=$(cd "$2" && pwd); target=$3
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aars=$target/aars
bash "$here/scripts/unpack-aars.sh" "$target/aar" "$aars" >/dev/null

if [ "$mode" = classes ]; then
  stamp=$target/classes/.aar-classes
  if [ ! -f "$stamp" ] || [ -n "$(find "$aars" -name .unpacked -newer "$stamp")" ]; then
    for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
      [ -f "$jar" ] && { unzip -q -o "$jar" -x "META-INF/MANIFEST.MF" -d "$target/classes" || [ $? = 11 ]; }
    done
    touch "$stamp"
  fi
  exit 0
fi

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install android-framework-res" >&2; exit 1; }
out=$target/android-res; gen=$target/generated-sources/r; apk=$target/resources.ap_
if [ ! -f "$apk" ] || [ -n "$(find "$app/AndroidManifest.xml" "$app/res" "$aars" -newer "$apk" | head -1)" ]; then
  python3 "$here/scripts/prepare-res.py" "$aars" "$out" "$fw" >/dev/null
  rm -rf "$gen"; mkdir -p "$gen"
  res=(-S "$app/res")
  while read -r d; do res+=(-S "$d"); done < "$out/res-dirs.txt"
  aapt package -f -m --auto-add-overlay -M "$app/AndroidManifest.xml" "${res[@]}" -I "$fw" \
    --extra-packages "$(cat "$out/packages.txt")" -J "$gen" -F "$apk"
  python3 "$here/scripts/patch-r.py" "$gen" "$out/dropped.txt" >/dev/null
fi
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$app/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=com.evmevik.app
EOF
