#!/usr/bin/env bash
# Unpacks the AAR libraries onto the class path and makes R with aapt (Maven runs this; see pom.xml).
#   build/aar.sh main|test TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
scope=$1 target=$2 framework=$3
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar/$scope
work=$target/aar-x/$scope
if [ "$scope" = main ]; then classes=$target/classes; else classes=$target/test-classes; fi
mkdir -p "$classes" "$work"
[ -d "$aars" ] || exit 0

resdirs=() packages=()
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$work/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt 1 reads older resource syntax only: syntax-only rewrites
      find "$dir/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
      find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
        s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
        s/<attr format="[^"]*" (name="android:[^"]*")/<attr $1/g;
        s/<attr name="android:lStar"\s*\/>//g;
        s/<dimen name="([^"]*)">([-0-9.]+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
      ' {} +
      find "$dir/res" -type f -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    fi
    touch "$dir/.done"
  fi
  (cd "$classes" && { [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -x 'META-INF/*'; }
    for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*'; done; true)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then resdirs+=(-S "$dir/res"); fi
  pkg=$(perl -ne 'print "$1\n" if /package="([^"]+)"/' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ] && [ -f "$dir/R.txt" ]; then packages+=("$pkg=$dir/R.txt"); fi
done

[ "$scope" = main ] || exit 0

gen=$target/generated-sources/aapt
rm -rf "$gen" && mkdir -p "$gen" "$target/aapt"
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$root/src/main/res" "${resdirs[@]}" "${assets[@]}" \
  --extra-packages kr.pe.syyeop.android.util \
  -J "$gen" --output-text-symbols "$target/aapt" -F "$target/resources.ap_"

# the map stand-in's native library (stubs/lib/native), loaded by ShopSearchMap
mkdir -p "$target/native"
gcc -shared -fPIC -o "$target/native/libDaumMapEngineApi.so" "$root/stubs/lib/native/DaumMapEngineApi.c"

# each library reads its own R: its R.txt's names with the app's final values
python3 - "$target/aapt/R.txt" "$gen" "${packages[@]}" <<'PY'
import os, re, sys
app, gen, libs = sys.argv[1], sys.argv[2], sys.argv[3:]
values = {}
for line in open(app):
    kind, typ, name, value = line.rstrip('\n').split(' ', 3)
    values[(typ, name)] = (kind, value)
done = set()
for spec in libs:
    pkg, rtxt = spec.split('=', 1)
    if pkg in done or pkg == 'kr.co.solrerio.android.solrerio':
        continue
    done.add(pkg)
    types = {}
    for line in open(rtxt):
        parts = line.rstrip('\n').split(' ', 3)
        if len(parts) < 3:
            continue
        typ, name = parts[1], parts[2]
        found = values.get((typ, name)) or values.get((typ, name.replace('_android_', '_')))
        if found is None:
            continue
        types.setdefault(typ, []).append((name,) + found)
    out = os.path.join(gen, *pkg.split('.'))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, 'R.java'), 'w') as f:
        f.write('package %s;\n\npublic final class R {\n' % pkg)
        for typ, rows in types.items():
            f.write('  public static final class %s {\n' % typ)
            for name, kind, value in rows:
                if kind == 'int[]':
                    f.write('    public static final int[] %s = %s;\n' % (name, value))
                else:
                    f.write('    public static final int %s = %s;\n' % (name, value))
            f.write('  }\n')
        f.write('}\n')
PY
