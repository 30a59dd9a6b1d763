#!/usr/bin/env bash
# Does the Android build's part that Maven can't: puts the AndroidX classes copied to $1 (and $1/test)
# on the class path, links the app's resources with theirs through Debian's aapt, compiles their R
# classes and tells Robolectric where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")"
lib=$1 work=target/android
rm -rf "$work"; mkdir -p "$work/aar" "$work/gen" target/classes target/test-classes/com/android/tools
res=() pkgs=()
for f in "$lib"/*.jar "$lib"/*.aar "$lib"/test/*.aar; do
    case $f in *compose-compiler-plugin*) continue ;; esac
    dest=target/classes; case $f in "$lib"/test/*) dest=target/test-classes ;; esac
    case $f in
    *.jar) unzip -qo "$f" -d "$dest" ;;
    *.aar)
        aar=$work/aar/$(basename "$f" .aar)
        unzip -qo "$f" -d "$aar"
        [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$dest"
        if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
            # Two things Debian's aapt rejects in AAR res: an attr unknown to its framework-res,
            # and the <id name="x"/> shorthand.
            find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's#<attr name="android:lStar"/>##g' \
                -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
            res+=(-S "$aar/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
        fi ;;
    esac
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$work/resources.ap_" -J "$work/gen" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The checked-in R.java stays the app's R.
rm "$work/gen/com/mirelio/aicallassistant/R.java"
javac -nowarn -d target/classes $(find "$work/gen" -name R.java)
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$work/resources.ap_
android_custom_package=com.mirelio.aicallassistant
PROPS
