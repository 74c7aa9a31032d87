#!/usr/bin/env bash
# Puts the AndroidX / Firebase libraries of android-libs.txt (group:artifact:version:type[:test], one a
# line: their whole closure, flat, since their POMs name AAR-only artifacts without <type>aar</type>)
# onto the class paths, then builds every R class and the resource apk that Robolectric loads.
# usage: android-libs.sh <basedir> <builddir>
set -euo pipefail
base=$1; out=$2
list=$base/scripts/android-libs.txt
libs=$out/android-libs; aar=$out/aar
mkdir -p "$libs" "$aar" "$out/classes" "$out/test-classes"
: > "$out/aar-main.txt"

# 1. fetch them all with one nested Maven run, none of their POMs walked
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>android-libs</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v t _; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < "$list"
  echo '</dependencies></project>'
} > "$out/android-libs-pom.xml"
mvn -q -B -f "$out/android-libs-pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -Dmdep.prependGroupId=true -DoutputDirectory="$libs"

# unzip exits 11 when an excluded name is absent from the jar
classes() {
  unzip -q -n "$1" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' \
    'module-info.class' 'META-INF/versions/*' || [ $? -eq 11 ]
}

# 2. classes onto the main class path, or the test one for test-only libraries
while IFS=: read -r g a v t scope; do
  file=$libs/$g.$a-$v.$t
  dest=$out/classes; [ "$scope" = test ] && dest=$out/test-classes
  if [ "$t" = aar ]; then
    dir=$aar/$g.$a-$v
    [ "$scope" = test ] || echo "$dir" >> "$out/aar-main.txt"
    rm -rf "$dir"; unzip -q -o "$file" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && classes "$jar" "$dest"
    done
  else
    classes "$file" "$dest"
  fi
done < "$list"

# 3. R classes (the app's and each library package's) and the resource apk, with Debian's aapt (aapt1).
# aapt1 does not know <id name="x"/> and the API-29 framework-res has no android:lStar: rewrite / drop those.
gen=$out/generated-sources/r; fixed=$out/aar-res
rm -rf "$gen" "$fixed"; mkdir -p "$gen" "$fixed"
res_args=(-S "$base/src/main/res"); pkgs=()
while read -r d; do
  n=$(basename "$d")
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$fixed/$n"
    find "$fixed/$n" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"[[:space:]]*/>##g; s#<item name="android:lStar">[^<]*</item>##g' {} +
    res_args+=(-S "$fixed/$n")
  fi
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done < "$out/aar-main.txt"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" -J "$gen" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" -F "$out/app-resources.ap_"
javac -nowarn -encoding UTF-8 --release 17 -d "$out/classes" $(find "$gen" -name R.java)
