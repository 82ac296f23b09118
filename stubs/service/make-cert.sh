#!/usr/bin/env bash
# Makes the TLS material of the service stand-in (ServiceStub) in OUTDIR, with the JDK's keytool:
#   server.p12      PKCS12, password changeit, alias server, RSA 2048, CN=api.ixmelor.net,
#                   SAN dns:api.ixmelor.net,dns:localhost,ip:127.0.0.1, valid 10 years
#   server.crt      that certificate (PEM), e.g. for curl --cacert
#   truststore.jks  JKS, password changeit, holding that certificate (alias server)
# Files already there are kept; a new server.p12 always gets a new trust store.
# Usage: bash make-cert.sh OUTDIR
set -euo pipefail
out=${1:?usage: make-cert.sh OUTDIR}
keytool=keytool
if [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/keytool" ]; then keytool=$JAVA_HOME/bin/keytool; fi
mkdir -p "$out"

if [ ! -f "$out/server.p12" ]; then
  rm -f "$out/truststore.jks" "$out/server.crt"
  "$keytool" -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=api.ixmelor.net" -ext "san=dns:api.ixmelor.net,dns:localhost,ip:127.0.0.1" \
    -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
fi
if [ ! -f "$out/server.crt" ]; then
  "$keytool" -exportcert -rfc -alias server -file "$out/server.crt" \
    -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit
fi
if [ ! -f "$out/truststore.jks" ]; then
  "$keytool" -importcert -noprompt -alias server -file "$out/server.crt" \
    -keystore "$out/truststore.jks" -storetype JKS -storepass changeit
fi
