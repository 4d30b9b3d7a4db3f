#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for here (run by exec-maven-plugin at
# generate-sources): unpack the AARs that dependency:copy-dependencies put in target/aar, compile
# the resources with Debian's aapt into R.java and target/resources.ap_, and write the config
# that tells Robolectric where the manifest and the resources are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/aar/x"

res_dirs=()
packages=()
for scope in main test; do
  dest="$t/classes"; [ "$scope" = test ] && dest="$t/test-classes"
  for aar in "$t/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    x="$t/aar/x/$name"
    if [ ! -d "$x" ]; then
      mkdir -p "$x"
      unzip -q -o "$aar" -d "$x"
    fi
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -e "$jar" ] || continue
      # unzip exits 11 when a jar holds nothing but META-INF matches; that is not an error.
      unzip -q -o "$jar" -x 'META-INF/*.kotlin_module' 'META-INF/MANIFEST.MF' -d "$dest" 2>/dev/null || [ $? -eq 11 ]
      # Kotlin finds top-level functions through the module files: keep each under its own name.
      mkdir -p "$dest/META-INF"
      for m in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null || true); do
        unzip -p "$jar" "$m" > "$dest/META-INF/$name-$(basename "$m")"
      done
    done
    if [ "$scope" = main ] && [ -d "$x/res" ]; then
      # aapt v1 does not know the aapt2 shorthand <id name="x"/> in values.
      find "$x/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res_dirs+=(-S "$x/res")
      if [ -s "$x/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
        packages+=("$pkg")
      fi
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$t/aapt/android-all-aapt.jar" \
  -S "$base/src/main/res" "${res_dirs[@]}" \
  -A "$base/src/main/assets" \
  -J "$t/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=rstream.diy.papercrafts
EOF
