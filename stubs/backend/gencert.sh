#!/bin/sh
# Stand-in for the device API and update servers (which can't be had here): makes the
# self-signed certificate of the local HTTPS server for the names the app uses, a trust store
# for the app's JVM (-Djavax.net.ssl.trustStore) and a hosts file (-Djdk.net.hosts.file).
set -e
dir=${1:?usage: gencert.sh <dir>}
mkdir -p "$dir"
names="connect.voip-service.example updates.provider.example updates.example"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout "$dir/key.pem" -out "$dir/cert.pem" \
    -subj "/CN=connect.voip-service.example" \
    -addext "subjectAltName=DNS:connect.voip-service.example,DNS:updates.provider.example,DNS:updates.example,DNS:localhost,IP:127.0.0.1" 2>/dev/null
rm -f "$dir/truststore.p12"
keytool -importcert -noprompt -alias telefonia-backend -file "$dir/cert.pem" \
    -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
: > "$dir/hosts"
for n in $names localhost; do echo "127.0.0.1 $n" >> "$dir/hosts"; done
echo "$dir"
