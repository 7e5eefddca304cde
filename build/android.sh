#!/usr/bin/env bash
# Run by Maven before the compile: unpacks the support AARs that the dependency plugin copied
# into target/aars (their classes into target/classes, androidx.test's into target/test-classes),
# makes R with Debian's aapt from src/main/res and the AARs' res, and writes the
# test_config.properties that Robolectric reads for the manifest, resources and assets.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
target=$base/target
res=()
packages=()
declare -A seen
for aar in "$target"/aars/com.android.support.appcompat-v7-*.aar "$target"/aars/*.aar; do
    [ -n "${seen[$aar]:-}" ] && continue
    seen[$aar]=1
    dir=$target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    case $(basename "$aar") in
        androidx.test*) classes=$target/test-classes ;;
        *) classes=$target/classes ;;
    esac
    mkdir -p "$classes"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    case $(basename "$aar") in androidx.test*) continue ;; esac
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    -A src/main/assets \
    -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/app.ap_"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=co.mountainreacher.nocropstories
PROPERTIES
