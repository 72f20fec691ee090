#!/usr/bin/env bash
# Android's Gradle plugin is not used here: this step unpacks each AAR that Maven copied into
# <target>/aars (classes.jar and libs/*.jar into <target>/classes), then runs Debian's aapt once over
# the app's res and every AAR's res, making R for the app and each AAR package, and the resources
# APK that Robolectric reads.
set -euo pipefail
target=$1
classes=$target/classes r=$target/generated-sources/r
mkdir -p "$classes" "$r"
res=(-S src/main/res) pkgs=com.renmetro.shared
for aar in "$target"/aars/*.aar; do
  d=$target/aar/$(basename "$aar" .aar)
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
  done
  if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
    # Two forms that only AAPT2 reads.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name=("[^"]*")[^/>]*/>#<item type="id" name=\1/>#g' \
      -e '/<attr name="android:lStar"/d' -e 's# android:lStar="[^"]*"##g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
rm -f "$target/resources.apk"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$r" \
  --extra-packages "$(tr : '\n' <<<"$pkgs" | sort -u | paste -sd:)" -F "$target/resources.apk"
test -s "$target/resources.apk"
