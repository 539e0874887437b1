#!/bin/bash
# Run by maven-antrun-plugin in generate-sources, after maven-dependency-plugin:copy-dependencies put
# every AAR into target/aar-files/ (unpack-dependencies can't: plexus has no 'aar' unarchiver).
#  1. unpack each AAR into target/aars/<name>/ and its classes.jar (+ libs/*.jar) into target/classes
#  2. aapt (Debian, v1) -> R.java for the app and every AAR package with resources, + target/aapt/resources.ap_
# Usage: build/android-prep.sh <project basedir>
set -euo pipefail
B=$(cd "$1" && pwd); T="$B/target"; OUT="$T/aapt"; GEN="$T/generated-sources/r"; LIBRES="$T/aar-res"
CLASSES="$T/classes"
if [ ! -f "$T/aars/.stamp" ] || [ -n "$(find "$T/aar-files" -newer "$T/aars/.stamp" -name '*.aar')" ]; then
  rm -rf "$T/aars"; mkdir -p "$T/aars" "$CLASSES"
  for aar in "$T"/aar-files/*.aar; do
    d="$T/aars/$(basename "$aar" .aar)"; mkdir -p "$d"
    (cd "$d" && jar xf "$aar")      # JDK's jar: no unzip needed
    rm -rf "$d/jni"                 # Android .so files (e.g. webrtc): no use on the JVM
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$CLASSES" && jar xf "$j" && rm -f META-INF/MANIFEST.MF)
    done
  done
  touch "$T/aars/.stamp"
fi
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }
rm -rf "$OUT" "$GEN" "$LIBRES"; mkdir -p "$OUT" "$GEN" "$LIBRES"
RES=(-S "$B/src/main/res")
PKGS=()
for d in "$T"/aars/*/; do
  m="$d/AndroidManifest.xml"; [ -f "$m" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$m" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] || continue
  # a library needs its own R class at run time only if it has resources (R.txt non-empty)
  if [ -s "$d/R.txt" ]; then PKGS+=("$pkg"); fi
  if [ -d "$d/res" ]; then
    name=$(basename "$d"); cp -r "$d/res" "$LIBRES/$name"
    # aapt v1 + Debian framework-res (API 29) does not know attributes added in API 30+:
    # drop references to them (android:lStar (31) in androidx.core ColorStateListItem, ...).
    { grep -rlE "android:(lStar)" "$LIBRES/$name" || true; } | xargs -r sed -i -E '/<(attr|item) name="android:(lStar)"/d'
    # aapt v1 does not know the <id name="x"/> shorthand that AGP writes: use <item type="id" name="x"/>
    { grep -rl "<id " "$LIBRES/$name" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
    RES+=(-S "$LIBRES/$name")
  fi
done
# Debian's framework-res is API 29: it does not know the service types microphone (30) and shortService (34),
# so aapt reads a copy without them; the manifest itself keeps them.
mkdir -p "$T/aapt-manifest"; sed -E 's/ android:foregroundServiceType="[^"]*"//' "$B/src/main/AndroidManifest.xml" > "$T/aapt-manifest/AndroidManifest.xml"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx 'ru.zenronor.android' | paste -sd: -)
set -x
aapt package -f -m --auto-add-overlay \
  -M "$T/aapt-manifest/AndroidManifest.xml" "${RES[@]}" -A "$B/src/main/assets" -0 wav -0 mp3 -0 json -0 html \
  -I "$FRAMEWORK" -J "$GEN" --extra-packages "$EXTRA" \
  -F "$OUT/resources.ap_"
