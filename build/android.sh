#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven lists (it puts none on a class path)
# into target/classes (test-only ones into target/test-classes) and makes R and the resource
# package with Debian's aapt. Usage: android.sh FRAMEWORK_RES_APK
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/aar $t/generated-sources/r
main=$(tr ':' '\n' < $t/aars-main.txt)
res=() pkgs=() n=0
for aar in $(tr ':' '\n' < $t/aars-test.txt); do
    n=$((n + 1)); d=$t/aar/$n
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    out=$t/test-classes
    if grep -qxF "$aar" <<< "$main"; then
        out=$t/classes
        [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        [[ " ${pkgs[*]-} " == *" $p "* ]] || pkgs+=("$p")
    fi
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$1" -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/app.ap_
