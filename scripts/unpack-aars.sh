#!/usr/bin/env bash
# Unpacks each AAR that libs copied into target/aar-files: res and manifest to target/aars/<name>/
# (for aapt), classes.jar and libs/*.jar into target/classes (the libs module's jar).
set -euo pipefail
T=$1
# Anew each build: classes of a library that was dropped must not stay behind.
rm -rf "$T/aars" "$T/classes"; mkdir -p "$T/aars" "$T/classes"
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d="$T/aars/$n"; mkdir -p "$d"
  unzip -q -o "$f" -d "$d"; rm -rf "$d/jni"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"
  done
  # aapt v1 reads neither format on android: attrs nor <id/> tags, nor forward @id refs in layouts.
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
      -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
  fi
done
rm -rf "$T/aar-files" "$T/classes/META-INF/MANIFEST.MF"
