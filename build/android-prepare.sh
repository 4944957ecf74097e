#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here (run by maven-antrun-plugin in
# generate-sources):
#  1. unpack each AAR's classes.jar and libs/*.jar onto the class path (main AARs into
#     target/classes, test-only ones into target/test-classes);
#  2. link the app's and the AARs' resources with Debian's aapt into target/resources.ap_ (read by
#     Robolectric) and generate the libraries' R classes; the app keeps its hand-written R.java,
#     whose ids src/main/res/values/public.xml pins.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r" "$T/lstar"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes" "$T/lstar/res/values"

main_list=$(tr ':' '\n' < "$T/aars-main.txt")
test_list=$(tr ':' '\n' < "$T/aars-test.txt")
res_args=()
packages=()
for aar in $test_list; do
    name=$(basename "$aar" .aar)
    dest=$T/test-classes
    grep -qxF "$aar" <<< "$main_list" && dest=$T/classes
    dir=$T/aar/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"; done
    if [ -d "$dir/res" ]; then
        # aapt 1 does not know aapt2's <id name="x"/> form.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# android:lStar (API 31, used by androidx.core) and android:usesPermissionFlags (API 31, used by the
# manifest) are missing from the API 29 framework-res.apk: a tiny "android" package declares them
# with their real ids.
cat > "$T/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$T/lstar/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <attr name="usesPermissionFlags"><flag name="neverForLocation" value="0x00010000"/></attr>
    <public type="attr" name="usesPermissionFlags" id="0x01010644"/>
</resources>
XML
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -I "$FW" -F "$T/lstar.apk"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$FW" -I "$T/lstar.apk" \
    -S src/main/res "${res_args[@]}" \
    -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
# aapt's own app R carries the same ids as src/main/java/app/obvelor/R.java, which stays the one.
rm -f "$T/generated-sources/r/app/obvelor/R.java"
