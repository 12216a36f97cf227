#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar/<scope>/, puts their classes on the class paths and makes R and the resources apk
# with Debian's aapt.
set -euo pipefail
alvo=target
rm -rf "$alvo/libs" "$alvo/generated-sources/r"
mkdir -p "$alvo/libs" "$alvo/classes" "$alvo/test-classes" "$alvo/generated-sources/r"
pacotes=()
recursos=()
for aar in "$alvo"/aar/*/*.aar; do
    pasta="$alvo/libs/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$pasta"
    classes="$alvo/classes"
    case "$aar" in "$alvo"/aar/test/*) classes="$alvo/test-classes" ;; esac
    for jar in "$pasta"/classes.jar "$pasta"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ "$classes" = "$alvo/classes" ] || continue
    pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$pasta/AndroidManifest.xml" | head -n 1)")
    if [ -d "$pasta/res" ]; then
        # aapt 1 knows only the long form of an id item.
        find "$pasta/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        recursos+=(-S "$pasta/res")
    fi
done
extra=$(IFS=:; echo "${pacotes[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${recursos[@]}" --extra-packages "$extra" \
    -J "$alvo/generated-sources/r" -F "$alvo/resources.ap_"
