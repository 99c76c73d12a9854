#!/usr/bin/env bash
# Run by pom.xml (generate-sources): unpacks the AARs that Maven copied into target/aars (and the
# test ones into target/test-aars) onto the class paths, then links the app's resources, Capacitor's
# and every AAR's with Debian's aapt into target/resources.apk and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

# unpack FOLDER CLASSES: each AAR of FOLDER into target/aar, its jars into CLASSES
unpack() {
    for aar in "$1"/*.aar; do
        local d=$T/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack "$T/test-aars" "$T/test-classes"
rm -rf "$T/aar"/*
unpack "$T/aars" "$T/classes"

# aapt 10 doesn't know <id name="x"/> in values
sed -i -E 's|<id name="([^"]*)" */>|<item type="id" name="\1"/>|g' "$T"/aar/*/res/values*/*.xml 2>/dev/null || true

# The framework attributes newer than Debian's framework-res.apk (API 29), with their real ids.
EXTRA=$T/aar-framework-extra
mkdir -p "$EXTRA/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
    > "$EXTRA/AndroidManifest.xml"
cat > "$EXTRA/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <attr name="foregroundServiceType">
        <flag name="mediaProjection" value="0x20"/>
        <flag name="camera" value="0x40"/>
        <flag name="microphone" value="0x80"/>
    </attr>
    <public type="attr" name="foregroundServiceType" id="0x01010599"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <public type="id" name="mediaProjection" id="0x01020327"/>
    <public type="id" name="camera" id="0x0102050f"/>
    <public type="id" name="microphone" id="0x01020510"/>
</resources>
EOF
aapt package -f -x -M "$EXTRA/AndroidManifest.xml" -S "$EXTRA/res" -F "$T/framework-extra.apk"

res=() packages=(com.getcapacitor.android)
for d in "$T"/aar/*/; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
assets=(-A "$CAP/assets")
[ -d src/main/assets ] && assets+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$CAP/res" "${res[@]}" "${assets[@]}" \
    -I "$T/framework-extra.apk" -I "$FRAMEWORK" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.apk" 2> "$T/aapt.log" || { cat "$T/aapt.log"; exit 1; }
# The app's own R.java is checked in, with the same ids (res/values/public.xml).
rm "$T/generated-sources/r/com/fenlara/softphone/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
EOF
