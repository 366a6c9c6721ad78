#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied into target/aar-main and target/aar-test into
# class files on the class paths, and makes R.java for the app and every library package plus the
# resource APK that Robolectric loads, in one Debian aapt call so that the ids agree.
# Also compiles the native library Base64JNI (src/main/c) into target/native with gcc.
# Called by exec-maven-plugin in generate-sources: $1 = basedir, $2 = build directory, $3 = app package.
set -euo pipefail
BASE=$1 T=$2 APP_PKG=$3
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars" "$T/generated-sources/aapt" "$T/aar-classes" "$T/aar-test-classes"
mkdir -p "$T/aars" "$T/aar-classes" "$T/aar-test-classes" "$T/generated-sources/aapt" "$BASE/src/main/assets"

for f in "$T"/aar-main/*.aar "$T"/aar-test/*.aar; do
  n=$(basename "$f" .aar); [ -d "$T/aars/$n" ] || unzip -qo "$f" -d "$T/aars/$n"
done

# Not into target/classes: kotlinc then fails on nested supertypes.
extract_classes() { # $1 = unpacked aar, $2 = destination
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -x 'META-INF/*' -d "$2"
  done; true
}
RES_ARGS=() PKGS=()
for f in "$T"/aar-main/*.aar; do
  d="$T/aars/$(basename "$f" .aar)"
  extract_classes "$d" "$T/aar-classes"
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for f in "$T"/aar-test/*.aar; do
  [ -f "$T/aar-main/$(basename "$f")" ] && continue
  extract_classes "$T/aars/$(basename "$f" .aar)" "$T/aar-test-classes"
done

# Debian's aapt cannot read inline <aapt:attr> (aapt2 only): such drawables become an empty shape.
grep -rl 'aapt:attr' "$T"/aars/*/res 2>/dev/null | while read -r x; do
  echo '<shape xmlns:android="http://schemas.android.com/apk/res/android"/>' > "$x"
done

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -A "$BASE/src/main/assets" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/aapt" \
  -F "$T/resources.ap_"

# The native library Base64JNI that common/Base64Util loads (src/main/c), for java.library.path.
JDK_HOME=${JAVA_HOME:-}
[ -f "$JDK_HOME/include/jni.h" ] || JDK_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$T/native"
gcc -shared -fPIC -O2 -I"$JDK_HOME/include" -I"$JDK_HOME/include/linux" \
  -o "$T/native/libBase64JNI.so" "$BASE"/src/main/c/*.c

# The Facebook Graph stand-in (stubs/server GraphServer): the hosts file the test JVM reads
# (-Djdk.net.hosts.file; names not listed do not resolve) gives its host name as this machine,
# and the key store it serves HTTPS with is also the trust store of the test JVM.
printf '127.0.0.1 localhost\n127.0.0.1 graph.fiki.test\n' > "$T/hosts"
[ -f "$T/graph-stand-in.p12" ] || keytool -genkeypair -keystore "$T/graph-stand-in.p12" -storetype PKCS12 \
  -storepass fiki-graph -alias graph -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=graph.fiki.test -ext SAN=dns:graph.fiki.test 2>/dev/null
