#!/bin/bash
# Makes Android libraries (.aar) usable in a plain Maven build.  Maven cannot put an
# .aar on a classpath, and aapt must see every library's res/.  This script:
#  1. unpacks each .aar that maven-dependency-plugin copied to AAR_DIR (compile/runtime
#     scope) and puts its classes.jar content into CLASSES_DIR (target/classes);
#  2. does the same for the test-scope .aars in TEST_AAR_DIR into TEST_CLASSES_DIR;
#  3. runs aapt over the app's res/ (+ assets/) and every library's res/, generating
#     R.java for the app package and for each library package that has resources,
#     and the binary resource apk that Robolectric loads (android_resource_apk).
# usage: prepare-android.sh AAPT FRAMEWORK_RES_APK MANIFEST APP_RES APP_ASSETS \
#          AAR_DIR CLASSES_DIR TEST_AAR_DIR TEST_CLASSES_DIR R_OUT_DIR RES_APK
set -euo pipefail
AAPT=$1 FRAMEWORK=$2 MANIFEST=$3 APP_RES=$4 APP_ASSETS=$5
AAR_DIR=$6 CLASSES_DIR=$7 TEST_AAR_DIR=$8 TEST_CLASSES_DIR=$9 R_OUT=${10} RES_APK=${11}

unpack() { # $1 = .aar, $2 = classes dir; leaves the unpacked aar in ${1%.aar}/
  local dir="${1%.aar}"
  rm -rf "$dir" && mkdir -p "$dir" "$2"
  (cd "$dir" && jar xf "$1")
  if [ -f "$dir/classes.jar" ]; then
    (cd "$2" && jar xf "$dir/classes.jar" && rm -f META-INF/MANIFEST.MF)
  fi
}

res_args=() pkgs=()
for aar in "$AAR_DIR"/*.aar; do
  [ -e "$aar" ] || continue
  unpack "$aar" "$CLASSES_DIR"
  dir="${aar%.aar}"
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
    res_args+=(-S "$dir/res")
  fi
  # a library whose R.txt is not empty refers to its own <package>.R at run time
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done
for aar in "$TEST_AAR_DIR"/*.aar; do
  [ -e "$aar" ] || continue
  unpack "$aar" "$TEST_CLASSES_DIR"
done

opt=()
if [ ${#pkgs[@]} -gt 0 ]; then opt+=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi
if [ -d "$APP_ASSETS" ]; then opt+=(-A "$APP_ASSETS"); fi
mkdir -p "$R_OUT" "$(dirname "$RES_APK")"
"$AAPT" package -f -m --auto-add-overlay "${opt[@]}" \
  -M "$MANIFEST" -I "$FRAMEWORK" -S "$APP_RES" "${res_args[@]}" \
  -J "$R_OUT" -F "$RES_APK"
