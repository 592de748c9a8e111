#!/bin/bash
# Generates R (aapt), the AIDL interfaces and the protobuf classes, and unpacks the AARs'
# classes into target/classes. Run by Maven in generate-sources; $1 is the output folder.
set -e
GEN="$1"
cd "$(dirname "$0")"
AARS=target/aars
EXPLODED=target/aars-exploded
mkdir -p "$GEN" target/classes "$EXPLODED"
RES_ARGS=()
PACKAGES=()
for aar in "$AARS"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$EXPLODED/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -q -o "$jar" -x 'META-INF/*' -d target/classes 2>/dev/null || [ $? -eq 11 ]; }
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -J "$GEN" -M src/main/AndroidManifest.xml -S src/main/res \
    "${RES_ARGS[@]}" ${EXTRA:+--extra-packages "$EXTRA"} \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
find src/main/aidl -name '*.aidl' 2>/dev/null | while read -r f; do
    aidl -Isrc/main/aidl -o"$GEN" "$f"
done
PROTOS=$(find src/main/proto -name '*.proto' 2>/dev/null)
[ -z "$PROTOS" ] || protoc -Isrc/main/proto --java_out="$GEN" $PROTOS
