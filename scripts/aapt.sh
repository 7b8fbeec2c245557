#!/usr/bin/env bash
# Links the app's res (first, so it wins) with every library's res against Debian's framework-res.apk:
# R.java for the app and each library package, and the resource package that Robolectric reads.
set -euo pipefail
TOP=$1; AARS=$2; GEN=$3; APK=$4; PORT=$5
S=(); PKGS=()
for d in "$AARS"/*/; do d=${d%/}
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && S+=(-S "$d/res")
  p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
  [ -n "$p" ] && PKGS+=("$p")
done
rm -rf "$GEN"; mkdir -p "$GEN"
# The setting that points the app at the REST server: the server stand-in on this machine.
SETTINGS="$(dirname "$APK")/settings-res"; mkdir -p "$SETTINGS/values"
cat > "$SETTINGS/values/settings.xml" <<XML
<resources><string name="api_server_base_url" translatable="false">http://127.0.0.1:$PORT/api/</string></resources>
XML
S=(-S "$SETTINGS" "${S[@]}")
A=(); [ -d "$TOP/src/main/assets" ] && A=(-A "$TOP/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$TOP/src/main/AndroidManifest.xml" -S "$TOP/src/main/res" "${S[@]}" \
  "${A[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$APK"
