#!/bin/bash
# The stub server's TLS certificate (stub), made at build time by Maven (generate-test-resources):
# DIR/stub.p12 holds the stub's key and self-signed certificate, DIR/trust.p12 only the certificate; the JVM
# that runs the app trusts it through -Djavax.net.ssl.trustStore=DIR/trust.p12 (Surefire's argLine).
# DIR/hosts is the first hosts file of the test JVM (-Djdk.net.hosts.file); each stub start rewrites it.
# Usage: stubs/make-cert.sh DIR
set -euo pipefail
D=$1; mkdir -p "$D"
[ -f "$D/hosts" ] || printf '127.0.0.1 localhost\n' > "$D/hosts"
[ -f "$D/trust.p12" ] && exit 0
rm -f "$D/stub.p12" "$D/stub.pem"
keytool -genkeypair -alias stub -keyalg EC -groupname secp256r1 -validity 3650 -dname CN=zenronor-stub \
  -ext SAN=dns:localhost,dns:server.example,dns:updates.example,dns:api.klipy.com,dns:static.klipy.com,dns:static1.klipy.com,dns:static2.klipy.com,ip:127.0.0.1 \
  -keystore "$D/stub.p12" -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
keytool -exportcert -rfc -alias stub -keystore "$D/stub.p12" -storepass changeit -file "$D/stub.pem" 2>/dev/null
keytool -importcert -noprompt -alias stub -file "$D/stub.pem" -keystore "$D/trust.p12" -storetype PKCS12 -storepass changeit 2>/dev/null
