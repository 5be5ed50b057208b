#!/usr/bin/env bash
# Puts the AAR dependencies on Maven's class path and makes R with Debian's aapt.
# Called by the pom (antrun, generate-sources) after copy-dependencies has put the AARs in
# target/aars/main and target/aars/test.
set -euo pipefail
cd "$1"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/test-classes/com/android/tools

# unpack DIR CLASSES: unzips each AAR of DIR and its classes.jar and libs/*.jar into CLASSES
unpack() {
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ -d "$T/aar/$name" ] && continue
    unzip -qo "$aar" -d "$T/aar/$name"
    for jar in "$T/aar/$name"/classes.jar "$T/aar/$name"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
unpack $T/aars/main $T/classes
res_args=() packages=()
for dir in $T/aar/*/; do
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] || continue
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  res_args+=(-S "$dir/res")
done
unpack $T/aars/test $T/test-classes

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=net.pubnative.hybidx
PROPS
