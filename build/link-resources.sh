#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go into target/classes (the
# compilers' and the tests' class path), their res into target/aar-res. Then Debian's aapt links the
# app's resources with theirs into the R classes (the app's and each library's package) and the
# resource APK that Robolectric loads, named in com/android/tools/test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$target/aar-res" "$target/aar-symbols" "$target/generated-sources/r"
mkdir -p "$target/aar-res" "$target/generated-sources/r" "$target/classes/com/android/tools" "$target/tmp"
res_dirs=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  work=$target/tmp/$name
  rm -rf "$work" && mkdir -p "$work"
  unzip -q -o "$aar" -d "$work"
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    # META-INF stays out, but for the *.kotlin_module files, which name a library's top-level Kotlin functions.
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null
    [ -f "$jar" ] && { unzip -q -o "$jar" 'META-INF/*.kotlin_module' -d "$target/classes" 2>/dev/null || true; }
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)
  if [ -s "$work/R.txt" ]; then
    mkdir -p "$target/aar-symbols" && cp "$work/R.txt" "$target/aar-symbols/$package.txt"
  fi
  if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
    mv "$work/res" "$target/aar-res/$name"
    # Debian's aapt (aapt1) reads the older forms: <item type="id" .../> for <id .../>, no format
    # on a framework attribute that a styleable names again, and @+id/ where an id is named
    # before the view that declares it.
    find "$target/aar-res/$name" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)"\s*>\s*</id>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:([^"]*)"#<attr name="android:\1"#g' {} +
    find "$target/aar-res/$name" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_dirs+=(-S "$target/aar-res/$name")
  fi
  rm -rf "$work"
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -F "$target/resources.ap_" -J "$target/generated-sources/r" --output-text-symbols "$target" \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_dirs[@]}" "${assets[@]}" \
  --extra-packages com.jalrafen.billing

# Each library's R holds the symbols of its own R.txt, with the ids that the link gave them.
for symbols in "$target"/aar-symbols/*.txt; do
  package=$(basename "$symbols" .txt)
  dir=$target/generated-sources/r/${package//.//}
  mkdir -p "$dir"
  awk -v package="$package" '
    NR == FNR { linked[$2 " " $3] = $0; next }
    ($2 " " $3) in linked { split(linked[$2 " " $3], f, " "); type[$2] = type[$2] "\n" field(f) }
    function field(f,   value, i) {
      value = f[4]; for (i = 5; i in f; i++) value = value " " f[i]
      if (f[1] == "int[]") { sub(/^\{/, "", value); sub(/\}$/, "", value); return "    public static final int[] " f[3] " = {" value "};" }
      return "    public static final int " f[3] " = " value ";"
    }
    END {
      print "package " package ";\n\npublic final class R {"
      for (t in type) print "  public static final class " t " {" type[t] "\n  }"
      print "}"
    }' "$target/R.txt" "$symbols" > "$dir/R.java"
done

cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.jalrafen.audiobible
EOF
