#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml): puts each AAR's classes into target/classes and
# makes R and target/app.ap_ (resources and assets, read by Robolectric) with Debian's aapt.
set -euo pipefail
gen=target/generated-sources/r
mkdir -p target/classes target/aar "$gen"
res=() packages=()
for aar in $(grep -v '^#' target/aars | sed 's/^[^=]*=//'); do
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    if [ -d "$dir/res" ]; then
        # aapt 1 can't read <id name=...>.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -A src/main/assets -J "$gen" -F target/app.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
