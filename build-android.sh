#!/bin/bash
# Android steps of the Maven build (run by exec-maven-plugin).
#   main: unpacks the app's AARs (copied to target/aar/main) into target/classes and builds the resources
#         with aapt: target/android/resources.ap_ and the libraries' R classes in target/generated-sources/r.
#   test: unpacks the tests' AARs (target/aar/test) into target/test-classes and tells Robolectric where
#         the resources are.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"

t=target
android=$t/android

# unpack <aar dir> <classes dir>: each AAR is unzipped beside itself (<aar dir>/<name>), its classes into <classes dir>
unpack() {
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        d=${aar%.aar}
        rm -rf "$d"
        unzip -q "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            unzip -q -o "$jar" -d "$2"
        done
    done
}

# ids <R.java>: "type/name id" for each resource id, the id in decimal
ids() {
    awk '/ class [a-z]+ *\{/ { type = $0; sub(/.* class /, "", type); sub(/ *\{.*/, "", type) }
         / int [A-Za-z0-9_]+ *=/ { e = $0; sub(/.* int /, "", e); sub(/;.*/, "", e); gsub(/ /, "", e)
                                   split(e, kv, "="); print type "/" kv[1], kv[2] }' "$1" |
        while read -r name id; do echo "$name $((id))"; done | sort
}

case $1 in
main)
    unpack $t/aar/main $t/classes

    res=() packages=()
    for d in $t/aar/main/*/; do
        d=${d%/}
        if [ -d "$d/res" ]; then
            # aapt v1 reads neither the short <id name=".."/> nor android:lStar (newer than its framework-res.apk)
            find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
            res+=(-S "$d/res")
        fi
        if [ -s "$d/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
        fi
    done

    # The packaged manifest also names ComponentActivity, which the tests' createComposeRule() starts.
    rm -rf $android $t/generated-sources/r
    mkdir -p $android/assets $t/generated-sources/r
    sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" />\n    </application>#' \
        src/main/AndroidManifest.xml > $android/AndroidManifest.xml
    aapt package -f -m --auto-add-overlay -M $android/AndroidManifest.xml \
        -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
        -F $android/resources.ap_ -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")"

    # The app's R is the committed one: aapt's copy is only compared with it, not compiled.
    mv $t/generated-sources/r/com/alvotro/tablet/R.java $android/R.java
    changed=$(comm -23 <(ids src/main/java/com/alvotro/tablet/R.java) <(ids $android/R.java))
    if [ -n "$changed" ]; then
        echo "aapt gave other ids than src/main/java/com/alvotro/tablet/R.java for:" >&2
        echo "$changed" >&2
        exit 1
    fi
    ;;
test)
    unpack $t/aar/test $t/test-classes

    mkdir -p $t/test-classes/com/android/tools
    cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$android/AndroidManifest.xml
android_merged_assets=$PWD/$android/assets
android_resource_apk=$PWD/$android/resources.ap_
android_custom_package=com.alvotro.tablet
EOF
    ;;
esac
