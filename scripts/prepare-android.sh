#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AAR libraries, makes com.psapp_gaia.R and the libraries'
# R classes with Debian's aapt, and makes the stub server's self-signed certificate and trust store.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk

res_args=(-S src/main/res)
packages=()
for kind in main test; do
  [ "$kind" = main ] && classes=$target/classes || classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target"/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar-unpacked/$kind/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
      done
    fi
    if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
    fi
    if [ "$kind" = main ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
  done
done

asset_args=()
[ -d src/main/assets ] && asset_args=(-A src/main/assets)

mkdir -p "$target/generated-sources/r" "$target/android"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/android/resources.ap_"
cp src/main/AndroidManifest.xml "$target/android/AndroidManifest.xml"

# The stub server's certificate (localhost) and the trust store the test JVM reads.
stub=$target/stub
if [ ! -f "$stub/truststore.p12" ]; then
  mkdir -p "$stub"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -keystore "$stub/keystore.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore "$stub/keystore.p12" -storepass changeit -file "$stub/stub.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file "$stub/stub.cer" -keystore "$stub/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
