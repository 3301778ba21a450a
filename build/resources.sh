#!/usr/bin/env bash
# Unpacks the AAR dependencies, puts their classes beside ours and links all resources with aapt.
set -euo pipefail
T=target
rm -rf $T/aar; mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(-S src/main/res); pkgs=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  case "$a" in */androidx.test*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
  [ -d "$d/res" ] && res+=(-S "$d/res") && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  ${extra:+--extra-packages "$extra"} -F $T/resources.ap_
printf 'android_resource_apk=%s\n' "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
