#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin listed,
# puts their classes on the class path, links the app's and the AARs' res with Debian's aapt into
# target/pollipalmtop.ap_, writes R classes (the app's and one per library package) and the
# test_config.properties through which Robolectric finds the resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

unpack() { # aar, classes dir
  local dir="$T/aar/$(basename "$1" .aar)"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d "$2"
  done
  if [[ -d $dir/res ]]; then
    find "$dir/res" -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9]|[1-9][0-9]{2})(-.*)?' -exec rm -rf {} +
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  fi
  echo "$dir"
}

tr ':' '\n' <"$T/aars.txt" | grep . | sort >"$T/aar/main.lst"
tr ':' '\n' <"$T/test-aars.txt" | grep . | sort | comm -23 - "$T/aar/main.lst" >"$T/aar/test.lst"
while read -r aar; do unpack "$aar" "$T/test-classes" >/dev/null; done <"$T/aar/test.lst"

# The first -S wins: the app, then material, appcompat and the other libraries.
libs=()
while read -r aar; do libs+=("$(unpack "$aar" "$T/classes")"); done \
  < <(grep -E '/material-' "$T/aar/main.lst"; grep -E '/appcompat-' "$T/aar/main.lst"; grep -vE '/(material|appcompat)-' "$T/aar/main.lst")
res=(-S src/main/res)
for dir in "${libs[@]}"; do [[ -d $dir/res ]] && res+=(-S "$dir/res"); done

if ! out=$(aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${res[@]}" \
    -J "$T/generated-sources/r" --output-text-symbols "$T/aar" -F "$T/pollipalmtop.ap_" 2>&1); then
  echo "aapt failed: $out" >&2
  exit 1
fi

# Each library's R class holds the names of its own R.txt with the values of the app's R.txt.
for dir in "${libs[@]}"; do
  [[ -s $dir/R.txt ]] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  out="$T/generated-sources/r/${pkg//.//}"
  mkdir -p "$out"
  awk -v pkg="$pkg" '
    FNR == NR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); value[$2 " " $3] = v; next }
    ($2 " " $3) in value {
      if (!($2 in body)) order[++n] = $2
      body[$2] = body[$2] "    public static " $1 " " $3 " = " value[$2 " " $3] ";\n"
    }
    END {
      print "package " pkg ";\npublic final class R {"
      for (i = 1; i <= n; i++) print "  public static final class " order[i] " {\n" body[order[i]] "  }"
      print "}"
    }' "$T/aar/R.txt" "$dir/R.txt" >"$out/R.java"
done

cat >"$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/pollipalmtop.ap_
android_custom_package=com.galderio.pollipalmtop
EOF
