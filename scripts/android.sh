#!/usr/bin/env bash
# Android steps of the Maven build (run by exec-maven-plugin from the project folder).
#   android.sh main  - unpack the main AARs (target/aar/main), put their classes into
#                      target/classes, and build the resources with aapt: target/android/resources.ap_
#                      plus R classes for the app and every AAR package, compiled into target/classes.
#   android.sh test  - unpack the test AARs (target/aar/test) into target/test-classes and write
#                      Robolectric's com/android/tools/test_config.properties.
# Needs: unzip, aapt (Debian packages), javac.
set -euo pipefail

mode=$1
target=$PWD/target

# Unpacks each AAR of $1 into target/aar/unpacked/<name>/ and its jars into $2.
unpack_aars() {
  local from=$1 into=$2 aar dir jar
  mkdir -p "$into"
  for aar in "$from"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$into"; fi
    done
  done
}

case $mode in
main)
  unpack_aars "$target/aar/main" "$target/classes"

  res_dirs=(-S src/main/res)
  packages=()
  for aar in "$target"/aar/main/*.aar; do
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
    if [ -d "$dir/res" ]; then
      # aapt 1 does not know the <id name="x"/> shorthand of newer AARs
      find "$dir/res" -path '*/values*' -name '*.xml' \
        -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
      res_dirs+=(-S "$dir/res")
    fi
  done

  gen=$target/generated-sources/r
  rm -rf "$gen"
  mkdir -p "$gen"
  aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    "${res_dirs[@]}" \
    -I "$target/android/framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/android/resources.ap_" \
    -J "$gen"
  find "$gen" -name R.java -print0 | xargs -0 javac -nowarn -d "$target/classes"
  ;;
test)
  unpack_aars "$target/aar/test" "$target/test-classes"
  mkdir -p "$target/test-classes/com/android/tools"
  cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/android/resources.ap_
android_custom_package=com.altarel.tracker
PROPS
  ;;
*)
  echo "usage: $0 main|test" >&2
  exit 2
  ;;
esac
