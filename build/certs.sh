#!/usr/bin/env bash
# Makes the shop server stand-in's key and certificate (for localhost and the tracking host), and a
# trust store holding only that certificate, which the app's JVM trusts. No key is committed.
set -euo pipefail
dir=$1
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias shop -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,dns:service.shiptrack.com,ip:127.0.0.1 \
    -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit
keytool -exportcert -alias shop -keystore "$dir/server.p12" -storepass changeit -file "$dir/shop.cer"
keytool -importcert -noprompt -alias shop -file "$dir/shop.cer" \
    -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit
