#!/bin/bash
# Makes com.jaltenix.be.R (and the support libraries' R classes) with Debian's aapt, puts the
# AARs' classes on the class path, and tells Robolectric where the manifest and resources are.
set -e
base="$1"; target="$2"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-x" "$target/assets"
res_args=(); packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir="$target/aar-x/$name"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$target/classes"; fi
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# The packaged assets: the project's own, plus Debian's pdf.js viewer (libjs-pdf) when it is installed.
rm -rf "$target/assets"; cp -r "$base/src/main/assets" "$target/assets"
if [ -d /usr/share/javascript/pdf ]; then mkdir -p "$target/assets/pdfjs"; cp -rL /usr/share/javascript/pdf/. "$target/assets/pdfjs/" 2>/dev/null || true; fi
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$target/assets" --auto-add-overlay \
  --extra-packages "$extra" -I "$framework" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.jaltenix.be
PROPS
