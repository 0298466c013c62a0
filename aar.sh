#!/bin/sh
# Android glue for the Maven build; exec-maven-plugin runs it in generate-sources, cwd = project dir.
# Before it, maven-dependency-plugin copied every AAR dependency into target/aar/.
set -eu
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
T=$PWD/target
mkdir -p "$T/classes" "$T/generated-sources/r"

# 1. Unpack each AAR; its classes go into target/classes, so kotlinc and the tests see them.
res=""; pkgs=""
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}/
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  for j in "${d}classes.jar" "${d}"libs/*.jar; do
    if [ -f "$j" ]; then (cd "$T/classes" && jar xf "$j"); fi
  done
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then
    # aapt (v1) knows <item type="id" name=".."/> but not aapt2's <id name=".."/>
    find "${d}res" -path '*/values*/*.xml' -exec sed -i 's|<id \(name="[^"]*"\) */>|<item type="id" \1/>|g' {} +
    res="$res -S ${d}res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n 1)
    pkgs="$pkgs${pkgs:+:}$pkg"
  fi
done
rm -rf "$T/classes/META-INF/MANIFEST.MF"

# 2. One aapt run: R.java for the app and for each AAR package (same ids), and the resource apk
#    that Robolectric loads (see src/test/resources/com/android/tools/test_config.properties).
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I "$FRAMEWORK_RES" --extra-packages "$pkgs" -J "$T/generated-sources/r" -F "$T/resources.ap_"

# 3. TLS for the API stand-in (stubs/server): a self-signed key and certificate, and a trust store
#    with that certificate for the app's JVM (surefire's argLine, ./start).
tls=$T/test-tls
mkdir -p "$tls"
if [ ! -f "$tls/truststore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=api.sclient.example \
    -addext "subjectAltName=DNS:api.sclient.example,DNS:api.client-service.example,DNS:localhost,IP:127.0.0.1" \
    -keyout "$tls/server.key" -out "$tls/server.crt" 2>/dev/null
  keytool -importcert -noprompt -keystore "$tls/truststore.p12" -storetype PKCS12 -storepass changeit \
    -alias server -file "$tls/server.crt" 2>/dev/null
fi
