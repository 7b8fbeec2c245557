#!/usr/bin/env bash
# Copies src/main/java into the build, leaving out each file that excluded-sources.txt names.
set -euo pipefail
TOP=$1; OUT=$2
rm -rf "$OUT"; mkdir -p "$OUT"
# ALL_SOURCES=1 takes every file, to see what the files left out still lack.
if [ "${ALL_SOURCES:-}" = 1 ]; then : > "$OUT.list"; else
  grep -v -e '^#' -e '^[[:space:]]*$' "$TOP/excluded-sources.txt" | sed 's/[[:space:]].*//' > "$OUT.list" || true
fi
tar -C "$TOP/src/main/java" -cf - --exclude-from="$OUT.list" . | tar -C "$OUT" -xf -
