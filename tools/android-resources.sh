#!/bin/bash
# 建置步驟：把 AAR 的 classes.jar 放入 target/classes，並以 Debian 的 aapt 產生 R 類別與資源包
# 用法: android-resources.sh <以冒號分隔的 AAR 路徑> <framework-res.apk>
set -e
cd "$(dirname "$0")/.."
rm -rf target/aar target/gen
mkdir -p target/aar target/gen target/classes
res_args=()
packages=()
IFS=':' read -ra aars <<< "$1"
for aar in "${aars[@]}"; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$dir/res" ]; then
    # aapt 1 不接受 <id name="x"/>，且 API 29 的 framework-res 沒有 android:lStar
    find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
      -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' {} +
    res_args+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$2" -J target/gen -F target/resources.ap_ \
  --extra-packages "$(IFS=':'; echo "${packages[*]}")"
javac -nowarn -d target/classes $(find target/gen -name R.java)
