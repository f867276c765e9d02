#!/usr/bin/env bash
# Makes the backend stand-in's self-signed certificate (backend-key.p12, its key) and the trust
# store the app's JVM is given (backend-trust.p12). The certificate covers every host the app names.
set -euo pipefail
cd "$(dirname "$0")"
rm -f backend-key.p12 backend-trust.p12 backend.crt
san="dns:localhost,ip:127.0.0.1"
for host in $(grep -v '^#' hosts | cut -d' ' -f2-); do san="$san,dns:$host"; done
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=report.example" \
    -ext "SAN=$san" -keystore backend-key.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias backend -keystore backend-key.p12 -storepass changeit -file backend.crt
keytool -importcert -noprompt -alias backend -file backend.crt -keystore backend-trust.p12 -storetype PKCS12 -storepass changeit
rm backend.crt
