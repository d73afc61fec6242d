#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here, run by pom.xml in generate-sources:
# unpacks the AARs that copy-dependencies put in target/aars, puts their classes on the class path,
# packs the bundled assets and runs Debian's aapt to make R and the resource apk Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
res=() packages=()

# Unzips each AAR of $1 into its own folder and its jars into $2; the support library comes first
# and is never overwritten, so it wins over androidx.core where both carry a class.
unpack() {
    mkdir -p "$2"
    for aar in $(ls "$1"/com.android.support.*.aar 2>/dev/null) $(ls "$1"/*.aar | grep -v /com.android.support.); do
        dir=${aar%.aar}
        rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qn "$jar" -d "$2"
        done
        if [ "$1" = "$t/aars/main" ]; then
            case $(basename "$dir") in androidx.*) ;; *) [ -d "$dir/res" ] && res+=(-S "$dir/res") ;; esac
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
}
unpack "$t/aars/main" "$t/classes"
unpack "$t/aars/test" "$t/test-classes"

# The css and js files that AppActivity serves from assets come from the webjars
web=$t/webjars/META-INF/resources/webjars
rm -rf "$t/assets" && cp -r src/main/assets "$t/assets" && mkdir -p "$t/assets/css" "$t/assets/js"
cp "$web"/mdbootstrap/4.16.0/css/{bootstrap,mdb}.min.css "$t/assets/css/"
cp "$web"/mdbootstrap/4.16.0/js/{bootstrap,popper,mdb}.min.js "$t/assets/js/"
cp "$web"/jquery/3.3.1/jquery.min.js "$t/assets/js/jquery-3.3.1.min.js"

mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -A "$t/assets" -J "$t/generated-sources/r" \
    -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=japp.co.in.j_app
EOF
