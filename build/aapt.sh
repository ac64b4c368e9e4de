#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes onto the class path), then links the app's
# resources with theirs through Debian's aapt, writing R for the app and each library package.
# Usage: aapt.sh <aar dir> <R source dir> <classes dir>
set -euo pipefail
aars=$1 gen=$2 classes=$3
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$gen" "$classes"
res_args=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [[ ! -d $dir ]]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -x 'META-INF/*' -d "$classes"
  done
  [[ -d $dir/res ]] && res_args+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [[ -n $pkg && -d $dir/res ]] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$(dirname "$aars")/resources.apk" --extra-packages "$extra"
