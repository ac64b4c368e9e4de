#!/usr/bin/env bash
# Makes the stand-in server's self-signed certificate for 127.0.0.1 (never committed) and a trust
# store holding it, for the JVM that runs the app. Usage: keystore.sh <target dir>
set -euo pipefail
dir=$1
[[ -f $dir/stub-server.p12 && -f $dir/stub-trust.p12 ]] && exit 0
mkdir -p "$dir"
rm -f "$dir/stub-server.p12" "$dir/stub-trust.p12" "$dir/stub.cer"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 \
  -ext san=ip:127.0.0.1,dns:localhost -storetype PKCS12 -keystore "$dir/stub-server.p12" \
  -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore "$dir/stub-server.p12" -storepass changeit -file "$dir/stub.cer"
keytool -importcert -noprompt -alias stub -file "$dir/stub.cer" -storetype PKCS12 \
  -keystore "$dir/stub-trust.p12" -storepass changeit
