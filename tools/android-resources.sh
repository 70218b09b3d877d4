#!/usr/bin/env bash
# Build step called by Maven (generate-sources): unpacks the AAR dependencies that
# maven-dependency-plugin copied, puts their classes on the class path, and links the
# app's resources with theirs through Debian's aapt, writing R.java and the resource apk.
set -euo pipefail
target="$1"; framework="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aar"
mkdir -p "$aars" "$target/classes" "$target/test-classes"

unpack() { # $1: folder of .aar files, $2: where their classes go
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$aars/$(basename "$f" .aar)"
    [ -d "$d" ] && continue
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
    if [ -d "$d/res" ]; then
      # aapt v1 reads neither the aapt2 shorthand <id name="x"/> nor android:lStar.
      { grep -rlE '<id name=|android:lStar' "$d/res" || true; } | while read -r x; do
        sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g;
                   s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g;
                   s#android:lStar#android_lStar#g' "$x"
      done
    fi
  done
}
unpack "$target/aar-main" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

res=(-S "$base/src/main/res")
pkgs=()
for f in "$target"/aar-main/*.aar; do
  d="$aars/$(basename "$f" .aar)"
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -n "$p" ] && [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" | grep -ac "${p//.//}/R\\$" >/dev/null; then
      pkgs+=("$p")
    fi
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
out="$target/generated-sources/r"
mkdir -p "$out"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  "${res[@]}" -I "$framework" -J "$out" --extra-packages "$extra" \
  -F "$target/resources.ap_"
