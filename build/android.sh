#!/usr/bin/env bash
# Android resources for a Maven build: unpacks the AARs that maven-dependency-plugin copied,
# links the app's and the libraries' res with Debian's aapt into R.java and the resource apk
# Robolectric loads, and puts the AARs' classes on the class path (target/classes, target/test-classes).
set -euo pipefail
T="$1"; B="$(cd "$(dirname "$0")/.." && pwd)"
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/gen-r" "$T/lstar"; mkdir -p "$T/aar" "$T/gen-r" "$T/classes" "$T/test-classes" "$T/r-classes"
res=(); pkgs=()
unpack() { # $1 aar, $2 classes dir
  local d="$T/aar/$(basename "$1" .aar)"
  unzip -q -o "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr [^>]*name="android:[^"]*")\s+format="[^"]*"#\1#g' \
      -e 's#(<attr )format="[^"]*"\s+(name="android:[^"]*")#\1\2#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}
for a in "$T"/aar-main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aar-test/*.aar; do [ -f "$a" ] && unpack "$a" "$T/test-classes"; done
# android:lStar (API 31) and foregroundServiceType's specialUse flag (API 34) are missing from Debian's
# framework-res: a tiny apk, included before it, declares them at their android-all ids
mkdir -p "$T/lstar/res/values"
printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > "$T/lstar/AndroidManifest.xml"
printf '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
<attr name="foregroundServiceType"><flag name="specialUse" value="0x40000000"/></attr>
<public type="attr" name="foregroundServiceType" id="0x01010599"/></resources>\n' > "$T/lstar/res/values/attrs.xml"
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar/lstar.apk"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" \
  -I "$T/lstar/lstar.apk" -I "$FW" --extra-packages "$extra" -J "$T/gen-r" -F "$T/resources.ap_" 2>&1 | grep -v 'ResourceType W' || true
[ -f "$T/resources.ap_" ]
javac -nowarn -d "$T/classes" $(find "$T/gen-r" -name R.java)
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=net.obnolin.applocker\n' \
  "$B/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
