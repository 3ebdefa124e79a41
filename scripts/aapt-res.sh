#!/usr/bin/env bash
# Compiles app + library (AAR) resources with Debian's aapt v1, the way AGP's legacy
# (non-namespaced) build did: one merged resource table in the app package (0x7f), an
# R class for every library package with the same ids, and a resource APK for Robolectric.
# Called by maven-antrun-plugin (generate-sources); arg 1 = ${project.basedir}.
set -euo pipefail
B=${1:?basedir}; T=$B/target; O=$T/aapt
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res fonts-dejavu-core" >&2; exit 1; }
PKG=com.example
R_JAVA=$B/src/main/java/${PKG//.//}/R.java

rm -rf "$O"; mkdir -p "$O/res-app" "$O/gen" "$O/test-config/com/android/tools"

# 0. Unpack each AAR (copied by maven-dependency-plugin into target/aar-files/{main,test})
#    into its own folder target/aars/{main,test}/<file>/ (plexus-archiver has no 'aar' unarchiver).
for kind in main test; do
  mkdir -p "$T/aars/$kind"
  for f in "$T/aar-files/$kind"/*.aar; do
    [ -e "$f" ] || continue
    d="$T/aars/$kind/$(basename "$f" .aar)"
    [ "$d/.stamp" -nt "$f" ] && continue
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$f" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || [ $? -eq 11 ]
    touch "$d/.stamp"
  done
done
cp -r "$B/src/main/res/." "$O/res-app/"
# Fonts: copies of Debian's DejaVu fonts (package fonts-dejavu-core) under the names R.font gives.
FONTS=${FONT_DIR:-/usr/share/fonts/truetype/dejavu}
mkdir -p "$O/res-app/font"
cp "$FONTS/DejaVuSans.ttf" "$O/res-app/font/inter.ttf"
cp "$FONTS/DejaVuSansMono.ttf" "$O/res-app/font/jetbrains_mono.ttf"
cp "$FONTS/DejaVuSansCondensed.ttf" "$O/res-app/font/plus_jakarta_sans.ttf"

# 1. Pin the ids of the committed R.java: generate res/values/public.xml from it.
#    (R field Theme_MyApplication -> style name Theme.MyApplication: '_' -> '.' for styles only.)
mkdir -p "$O/res-app/values"
awk '
  BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
  /static final class|static class/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
  /static (final )?int [A-Za-z0-9_]+ *= *[0-9]+;/ {
    line = $0; sub(/.*int /, "", line); split(line, kv, /[ =;]+/)
    name = kv[1]; if (type == "style") gsub(/_/, ".", name)
    printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, kv[2]
  }
  END { print "</resources>" }' "$R_JAVA" > "$O/res-app/values/public.xml"

# 2. Library resources: every unpacked AAR with a res/ dir is an overlay (-S, app first = wins).
RES_ARGS=(-S "$O/res-app"); PKGS=()
for d in "$T"/aars/main/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt2-only syntax -> aapt v1: <id name="x"/> becomes <item type="id" name="x"/>.
    { grep -rlE '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    # aapt v1 links against API 29 framework-res: drop references to newer framework attrs
    # (androidx.core declares <attr name="android:lStar"/>, API 31).
    { grep -rlE '"android:(lStar)"' "$d/res" || true; } | xargs -r sed -i -E '/<attr name="android:(lStar)"/d'
    RES_ARGS+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then PKGS+=("$p"); fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$PKG" | paste -sd: -)

# 3. Manifest. Robolectric parses the binary manifest inside the resource APK, so it gets the
#    test additions: what androidx.compose.ui:ui-test-manifest would merge in (createComposeRule()
#    hosts content in androidx.activity.ComponentActivity). Attributes newer than API 29 are
#    stripped for aapt v1 (it links against API 29 framework-res).
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  "$B/src/main/AndroidManifest.xml" > "$O/AndroidManifest-test.xml"
sed -E 's/ android:(dataExtractionRules|enableOnBackInvokedCallback|localeConfig)="[^"]*"//' \
  "$O/AndroidManifest-test.xml" > "$O/AndroidManifest.xml"

"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$O/AndroidManifest.xml" -I "$FW" "${RES_ARGS[@]}" \
  -J "$O/gen" ${EXTRA:+--extra-packages "$EXTRA"} \
  -F "$O/resources.ap_" | { grep -v '^nothing matches overlay file' || true; }

# androidx.core code reads R.styleable.ColorStateListItem_android_lStar, dropped above:
# alias it to the library's own lStar attr index so the field exists (same fallback semantics).
grep -rl 'int ColorStateListItem_lStar = ' "$O/gen" | xargs -r sed -i -E \
  's/^([[:space:]]*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/'

# 4. Keep the committed R.java: check aapt gave it the same ids, then drop aapt's copy.
GEN=$O/gen/${PKG//.//}/R.java
norm() { awk '/class [a-z_]+ *\{/ { for (i = 1; i <= NF; i++) if ($i == "class") t = $(i + 1) }
  /static (final )?int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+);/ { l = $0; sub(/.*int /, "", l); split(l, kv, /[ =;]+/); v = kv[2]; v = (v ~ /^0x/) ? tolower(v) : sprintf("0x%08x", v); print t "." kv[1] "=" v }' "$1" | sort; }
missing=$(comm -23 <(norm "$R_JAVA") <(norm "$GEN") || true)
if [ -n "$missing" ]; then echo "aapt ids differ from committed R.java:" >&2; echo "$missing" >&2; exit 1; fi
rm "$GEN"

# 5. Tell Robolectric (binary resources) where the manifest and resource APK are.
cat > "$O/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$O/AndroidManifest-test.xml
android_resource_apk=$O/resources.ap_
android_custom_package=$PKG
PROPS
echo "aapt: $((${#RES_ARGS[@]} / 2)) res dirs, R for $(echo "$EXTRA" | tr ':' '\n' | grep -c .) library packages"
