#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AAR dependencies that maven-dependency-plugin copied
# to target/aar (classes onto the class path, res into the link), then links the resources with
# aapt2 into R.java for every R package the code imports and a resource apk that Robolectric loads.
# aapt2, not aapt v1: src/main/res/values/public.xml pins the ids of com.tellevik.upbc.cashier's
# hand-written R, whose anim type comes before attr, which aapt v1 refuses.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/res-flat
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/res-flat
# R packages of the project's own code (never com.tellevik.upbc.cashier: its R.java is hand-written)
pkgs="com.mimero.smartkit:com.valderex.valderex_flutter_smart_ultrasound_plugin:com.org.smartbluekit"
pkgs="$pkgs:com.example.yz_video:com.example.valderex_flutter_lfeartag:com.valderex.valderex_qrcode"
res=()
for aar in $T/aar/*.aar; do
  [ -e "$aar" ] || continue
  d=$T/aar-x/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d $T/classes
    done
    # aapt v1 syntax for ids
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    # android:lStar (API 31) is unknown to API 29's framework-res: a local attr keeps its R field
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec \
      sed -i 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#' {} +
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$T/res-flat/$(basename "$d").zip"
    res+=(-R "$T/res-flat/$(basename "$d").zip")
    pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
done
# the app's own resources last: they overlay the AARs'
aapt2 compile --dir src/main/res -o $T/res-flat/app.zip
aapt2 link --auto-add-overlay --manifest src/main/AndroidManifest.xml "${res[@]}" -R $T/res-flat/app.zip -I $FW \
  --java $T/generated-sources/r -o $T/resources.ap_ --extra-packages "$pkgs"
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.valderex.selrelia
EOT
