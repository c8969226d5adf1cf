#!/bin/sh
# Stand-in for PaperScan's update and heartbeat servers: makes, on first run, the TLS key pair for
# nordvale.example and telemetry.example, a trust store holding its certificate, and a hosts file
# that maps both names to 127.0.0.1. The JVM flags in pom.xml and the README point the app at them.
set -e
DIR=${1:-target/update-server}
mkdir -p "$DIR"
if [ ! -f "$DIR/truststore.p12" ]; then
  rm -f "$DIR/server.p12"
  keytool -genkeypair -alias paperscan -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=nordvale.example -ext SAN=dns:nordvale.example,dns:telemetry.example \
    -keystore "$DIR/server.p12" -storetype PKCS12 -storepass paperscan -keypass paperscan
  keytool -exportcert -alias paperscan -keystore "$DIR/server.p12" -storepass paperscan -file "$DIR/server.cer"
  keytool -importcert -noprompt -alias paperscan -file "$DIR/server.cer" \
    -keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass paperscan
fi
echo "127.0.0.1 nordvale.example telemetry.example" > "$DIR/hosts"
