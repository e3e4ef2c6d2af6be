#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin
# copied the resolved AARs: compile+runtime ones into target/aars/main/*.aar, all of them
# (test scope included) into target/aars/all/*.aar.
#  - puts each AAR's classes.jar (and libs/*.jar) on the class path by unpacking it
#    into target/classes (main AARs) or target/test-classes (test-only AARs);
#  - runs ONE aapt call over the app's res/ and every AAR's res/, emitting R.java for
#    the app package and (via --extra-packages) for every library package, all with the
#    same ids, plus the resources apk that Robolectric's binary resource mode loads;
#  - writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail

BASEDIR=${BASEDIR:-$(cd "$(dirname "$0")" && pwd)}
TARGET=${TARGET:-$BASEDIR/target}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets

command -v "$AAPT" >/dev/null || { echo "build-android.sh: '$AAPT' not found (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "build-android.sh: $FRAMEWORK_RES missing (apt-get install -y android-framework-res)" >&2; exit 1; }

GEN_R=$TARGET/generated-sources/r
GEN_TEST_RES=$TARGET/generated-test-resources/android/com/android/tools
APK=$TARGET/android/resources.ap_
mkdir -p "$TARGET/classes" "$TARGET/test-classes" "$GEN_TEST_RES" "$TARGET/android"
rm -rf "$GEN_R"; mkdir -p "$GEN_R"

# package attribute of an AndroidManifest.xml
manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }

# unzip an AAR next to itself (target/aars/<kind>/<name>/) and echo that directory
explode() { local d=${1%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$1" -d "$d"; echo "$d"; }
# (b) put an exploded AAR's classes.jar and libs/*.jar on a class path by unpacking them into $2
add_classes() {
  local jar
  for jar in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  rm -f "$2/META-INF/MANIFEST.MF"   # the libraries' manifests are not ours
  return 0
}

res_args=() extra_pkgs=()
for f in "$TARGET"/aars/main/*.aar; do
  [ -f "$f" ] || continue
  aar=$(explode "$f")
  add_classes "$aar" "$TARGET/classes"
  # (c) every library's res/ goes into the one aapt call; every library whose R.txt is not
  #     empty (its code may use its own R class, also for its dependencies' resources)
  #     gets an R class through --extra-packages
  has_res=; [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && has_res=1
  if [ -n "$has_res" ]; then
    # aapt v1 knows <item type="id" name="x"/> but not the <id name="x"/> short form
    # (used by lifecycle/savedstate >= 2.3 / 1.1) - rewrite it
    find "$aar/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$aar/res")
  fi
  if [ -n "$has_res" ] || [ -s "$aar/R.txt" ]; then
    pkg=$(manifest_package "$aar/AndroidManifest.xml")
    [ -n "$pkg" ] && extra_pkgs+=("$pkg")
  fi
done
# test-only AARs (in all/ but not in main/): classes only, onto the test class path
for f in "$TARGET"/aars/all/*.aar; do
  [ -f "$f" ] || continue
  [ -f "$TARGET/aars/main/$(basename "$f")" ] && continue
  add_classes "$(explode "$f")" "$TARGET/test-classes"
done

# the framework package keeps its own R class (AppResources maps it)
extra_pkgs+=(com.garnolia.framework)
extra=$(printf '%s\n' "${extra_pkgs[@]}" | sort -u | paste -sd: -)
asset_args=(); [ -d "$APP_ASSETS" ] && asset_args=(-A "$APP_ASSETS")

# (c)+(d) one aapt call: app res first (wins), library res as overlays
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" \
  -S "$APP_RES" "${res_args[@]}" "${asset_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$GEN_R" -F "$APK"

APP_PKG=$(manifest_package "$MANIFEST")
cat > "$GEN_TEST_RES/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_resources=$APP_RES
android_merged_assets=$APP_ASSETS
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS
echo "build-android.sh: aapt OK, R classes for $APP_PKG and ${extra//:/ }"
