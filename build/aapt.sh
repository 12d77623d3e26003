#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <target>/aars/{main,test}: their classes go into
# target/classes (test ones into target/test-classes), and aapt builds R.java and resources.ap_
# from the app's resources together with the main AARs' resources.
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
work="$target/aars/unpacked"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"
resargs=()
packages=()
for scope in main test; do
  dest="$target/classes"; [ "$scope" = test ] && dest="$target/test-classes"
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name="$(basename "$aar" .aar)"
    dir="$work/$name"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$j" ] && (cd "$dest" && jar xf "$j")
    done
    rm -rf "$dest/META-INF"
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 wants <item type="id"> where some AARs write <id>
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
      resargs+=(-S "$dir/res")
      pkg="$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
  done
done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$root/src/main/res" "${resargs[@]}" \
  -A "$root/src/main/assets" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/aapt" \
  -F "$target/resources.ap_"
