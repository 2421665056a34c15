#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that copy-dependencies left in target/aar, puts
# their classes on the class path, compiles the app's and their resources with Debian's aapt into R
# and a resource APK, and tells Robolectric where to find them.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
rm -rf "$target/aar/unpacked" "$target/r"
mkdir -p "$target/aar/unpacked" "$target/r" "$target/classes" "$target/test-classes/com/android/tools"

resources=()
packages=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  classes=$target/classes
  if [[ $aar == "$target/aar/test/"* ]]; then
    [[ -f $target/aar/main/$name.aar ]] && continue
    classes=$target/test-classes
  fi
  dir=$target/aar/unpacked/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d "$classes"
  done
  [[ $classes == "$target/classes" && -s $dir/R.txt ]] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [[ -d $dir/res ]] || continue
  # aapt (v1) reads only the older forms of ids, android: attributes and id references.
  find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
    's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g; s/(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:)/$1$2/g; s/(<attr\b[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"/$1/g' {} +
  find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  resources+=(-S "$dir/res")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package kw.com.openware.km.km311 --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/r" -F "$target/resources.apk"
find "$target/r" -name R.java > "$target/r/sources.txt"
javac -J-Xmx2g -nowarn -encoding UTF-8 -d "$target/classes" @"$target/r/sources.txt"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$target/resources.apk
android_custom_package=kw.com.openware.km.km311
EOF
