#!/bin/bash
# Run by Maven (generate-sources) from the project root, after the AARs were copied to target/aar
# (target/aar-test for test-only ones). Puts their classes on the class path (target/classes,
# target/test-classes), links the app's and the AARs' resources with Debian's aapt into R classes
# and a resource apk, and tells Robolectric where they are.
set -euo pipefail
shopt -s nullglob
T=${1:-target}
X=$T/aar-x
R=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$X" "$R"
mkdir -p "$X" "$R" "$T/classes" "$T/test-classes/com/android/tools"

res=() pkgs=()
for aar in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  d=$X/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  if [[ $aar == */aar-test/* ]]; then out=$T/test-classes; else out=$T/classes; fi
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
  done
  if [[ $aar == */aar/* ]]; then
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# AAR resources made for aapt2, rewritten for aapt 1: <id name=".."/>, format= on android: attrs,
# and forward references to ids in layouts.
find "$X" -path '*/res/values*/*.xml' -exec perl -pi -e '
  s#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
  s#<attr\b[^>]*name="android:[^>]*>#$& =~ s/\s+format="[^"]*"//r#ge' {} +
find "$X" -path '*/res/layout*/*.xml' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +

# An R for each library package whose R some class reads (at run time: the fields are not inlined).
refs=$(grep -rhoaE '[A-Za-z0-9_/]+/R\$' "$T/classes" | sort -u)
extra=()
for p in "${pkgs[@]}"; do
  if [[ $refs == *"${p//.//}/R\$"* ]]; then extra+=("$p"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res[@]}" -J "$R" --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -F "$T/resources.apk"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(realpath "$T")/resources.apk
android_custom_package=com.drasavel.storage
PROPS
