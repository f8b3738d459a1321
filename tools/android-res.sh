#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources), for Debian's aapt v1:
#  1. unpacks the AARs that Maven copied to target/aars, and puts their classes in target/classes;
#  2. makes the AARs' res readable by aapt v1 (<id> tags, android: attrs with a format, forward @id refs, lStar);
#  3. pins the ids of the checked-in androidx/cardview/R.java (color, dimen, style);
#  4. runs aapt: com.calvabex.mflib_common.R, the libraries' R classes, and target/resources.ap_;
#  5. writes Robolectric's test_config.properties, so that tests load that apk (binary resources mode).
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
AARS=$T/aars EX=$T/aar GEN=$T/generated-sources/r CLS=$T/classes PIN=$T/pinned-res APK=$T/resources.ap_
MANIFEST=src/main/AndroidManifest.xml
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK is missing: apt-get install -y android-framework-res" >&2; exit 1; }

write_test_config() {
    local dir=$T/test-classes/com/android/tools
    mkdir -p "$dir" $T/assets
    cat > "$dir/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$MANIFEST
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$APK
android_custom_package=com.calvabex.mflib_common
PROPS
}

# Up to date: nothing under res/, the manifest or the AARs is newer than the apk.
if [ -f "$APK" ] && [ -d "$GEN" ] && [ -f "$CLS/.aars-unpacked" ] \
   && [ -z "$(find src/main/res $MANIFEST $AARS tools -newer "$APK" -print -quit)" ]; then
    write_test_config
    exit 0
fi

rm -rf "$EX" "$GEN" "$PIN"
mkdir -p "$EX" "$GEN" "$CLS" "$PIN/values"

# 1. unpack
for aar in "$AARS"/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$EX/$name"
    for jar in "$EX/$name/classes.jar" "$EX/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$CLS"
    done
done
touch "$CLS/.aars-unpacked"

# 2. sanitise library resources for aapt v1
find "$EX" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
    s#<id\s+name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
    s#<id\s+name="([^"]+)"\s*>\s*</id>#<item type="id" name="$1"/>#g;
    s#(<attr\s+name="android:[^"]+")\s+format="[^"]*"#$1#g;
    s#<attr\s+format="[^"]*"\s+(name="android:[^"]+")#<attr $1#g;
    s#<attr\s+name="android:lStar"\s*/>#<attr name="android_lStar_compat"/>#g;'
find "$EX" \( -path '*/res/layout*' -o -path '*/res/xml*' \) -name '*.xml' -print0 \
    | xargs -0 -r perl -pi -e 's#="\@id/#="\@+id/#g'

# 3. pinned ids of androidx/cardview/R.java, and the stand-in attr for android:lStar
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    echo '    <attr name="android_lStar_compat" format="float"/>'
    perl -ne '
        $type = $1 if /static final class (\w+)/;
        if ($type =~ /^(color|dimen|style)$/ && /int (\w+) = (\d+);/) {
            ($name, $id) = ($1, $2);
            $name =~ tr/_/./ if $type eq "style";
            printf("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $type, $name, $id);
        }' src/main/java/androidx/cardview/R.java
    echo '</resources>'
} > "$PIN/values/public.xml"

# 4. aapt: the first -S wins, later ones are overlays (dependents before their dependencies)
res_args=(-S "$PIN" -S src/main/res)
packages=()
while read -r name; do
    dir="$EX/$name"
    [ -d "$dir" ] || continue
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkg=$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")
    if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.cardview ]; then packages+=("$pkg"); fi
done < tools/aar-order.txt
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$MANIFEST" -I "$FRAMEWORK" "${res_args[@]}" -J "$GEN" \
    --custom-package com.calvabex.mflib_common --extra-packages "$extra" -F "$APK"
find "$GEN" -name R.java -print0 | xargs -0 perl -pi -e 's/_android_lStar_compat\b/_android_lStar/g'

# 5. Robolectric
write_test_config
