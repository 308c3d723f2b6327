#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that maven-dependency-plugin
# copied to target/aar, puts their classes on the class path (target/classes, test ones in
# target/test-classes), makes R and target/resources.ap_ with Debian's aapt, and writes the
# resource settings that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt $T/aar/x

res_args=()
for aar in $T/aar/main/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/x/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes -x 'META-INF/*'; done
  if [ -d "$dir/res" ]; then
    # aapt 1 reads neither aapt2's short forms nor format on android: attrs.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
    res_args+=(-S "$dir/res")
  fi
done

for aar in $T/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  [ -f "$T/aar/main/$name.aar" ] && continue
  dir=$T/aar/x/test-$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/test-classes -x 'META-INF/*'
done

packages=androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.constraintlayout.widget
packages=$packages:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime
packages=$packages:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.swiperefreshlayout:androidx.transition
packages=$packages:androidx.viewpager2:com.google.android.material:me.dm7.barcodescanner.core

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" --extra-packages "$packages" \
  -J $T/generated-sources/aapt -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.velleno.iot
PROPS
