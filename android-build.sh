#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied
# every AAR file to target/aar/{main,test}/.
#  0. unzips each AAR to target/aar/{main,test}/<artifact-version>/
#  1. classes.jar (+ libs/*.jar) of main AARs -> target/classes, of test AARs -> target/test-classes
#  2. aapt (Debian's aapt 1, framework-res.apk of API 29) links app + library resources into
#     target/resources.ap_ and writes R.java for every library package (the app's own R.java is
#     src/main/java/best/itea/vpn/R.java, its ids pinned by res/values/public.xml)
#  3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$1 TARGET=$2 PKG=$3
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$TARGET/classes" "$TARGET/test-classes" "$TARGET/generated-sources/r"

for scope in main test; do
  for f in "$TARGET/aar/$scope"/*.aar; do
    [ -f "$f" ] || continue
    d="${f%.aar}"
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
      touch "$d"
    fi
  done
done

unpack_classes() { # $1 = aar dir root, $2 = destination
  local d j
  for d in "$1"/*/; do
    [ -d "$d" ] || continue
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2" 
    done
  done
  return 0
}
unpack_classes "$TARGET/aar/main" "$TARGET/classes"
unpack_classes "$TARGET/aar/test" "$TARGET/test-classes"

# Library resources, copied to target/aar-res/<lib>/ for aapt 1:
#  - aapt 1 only knows framework attrs up to API 29 (framework-res.apk of Android 10), so
#    resource dirs qualified -v30 and above are left out (they only refine newer platforms);
#  - aapt 2's short form <id name="x"/> is rewritten to <item type="id" name="x"/>.
RES_ARGS=() PKGS=()
LIBRES="$TARGET/aar-res"
rm -rf "$LIBRES"; mkdir -p "$LIBRES"
for d in "$TARGET"/aar/main/*/; do
  name=$(basename "$d")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS+=("$p")
  fi
  [ -d "$d/res" ] || continue
  mkdir -p "$LIBRES/$name"
  for sub in "$d"res/*/; do
    s=$(basename "$sub")
    v=$(printf '%s' "$s" | sed -n 's/.*-v\([0-9][0-9]*\)$/\1/p')
    if [ -n "$v" ] && [ "$v" -gt 29 ]; then continue; fi
    cp -r "$sub" "$LIBRES/$name/$s"
    case "$s" in values*)
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$LIBRES/$name/$s"/*.xml ;;
    esac
  done
  RES_ARGS+=(-S "$LIBRES/$name")
done
# Framework attrs newer than framework-res.apk (e.g. android:lStar, API 31, declared in
# androidx.core's ColorStateListItem styleable) are stripped from library resources; the
# R field <Styleable>_android_<attr> is later aliased to the library's own <Styleable>_<attr>.
FW_ATTRS="$TARGET/framework-attrs.txt"
[ -s "$FW_ATTRS" ] || "$AAPT" dump resources "$FRAMEWORK" 2>/dev/null \
  | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z_]*\):.*/\1/p' | sort -u > "$FW_ATTRS"
NEWER=$( { grep -rhoE '<(attr|item) name="android:[A-Za-z_]+"' "$LIBRES" | sed -E 's/.*android:([A-Za-z_]+)"/\1/';
           grep -rhoE '[[:space:]]android:[A-Za-z_]+="' "$LIBRES" | sed -E 's/.*android:([A-Za-z_]+)="/\1/'; } \
         | sort -u | comm -23 - "$FW_ATTRS")
for a in $NEWER; do
  echo "android-build: stripping framework attr android:$a (newer than framework-res.apk)"
  grep -rlE "android:$a\b" "$LIBRES" | xargs -r sed -i -E \
    -e "s#<attr name=\"android:$a\"[[:space:]]*/>##g" \
    -e "s#<item name=\"android:$a\">[^<]*</item>##g" \
    -e "s#[[:space:]]android:$a=\"[^\"]*\"##g"
done

EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -vx "$PKG" | sort -u | paste -sd: -)

# aapt 1 knows foregroundServiceType's names up to API 29 only (systemExempted is API 34): it links
# a copy without that attribute; Robolectric reads the manifest itself.
mkdir -p "$TARGET/aapt"
sed -E 's/[[:space:]]android:foregroundServiceType="[^"]*"//' "$BASE/src/main/AndroidManifest.xml" > "$TARGET/aapt/AndroidManifest.xml"

rm -rf "$TARGET/generated-sources/r"; mkdir -p "$TARGET/generated-sources/r"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$TARGET/aapt/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" \
  --custom-package "$PKG" --extra-packages "$EXTRA" \
  -J "$TARGET/generated-sources/r" \
  -F "$TARGET/resources.ap_"

rm -f "$TARGET/generated-sources/r/${PKG//.//}/R.java"

for a in $NEWER; do
  find "$TARGET/generated-sources/r" -name R.java | xargs -r sed -i -E \
    "s/(public static final int ([A-Za-z0-9_]+)_$a *= *([0-9]+);)/\1 public static final int \2_android_$a=\3;/"
done

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$TARGET/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=$PKG
EOF
echo "android-build: $(printf '%s\n' "${PKGS[@]}" | sort -u | wc -l) library packages, R.java in $TARGET/generated-sources/r"
