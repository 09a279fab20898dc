#!/bin/sh
# Starts the stand-ins for the messenger server and its HTTPS sign-in service (stubs/YmsgServer.java)
# in the foreground: compiles them into target/stubs, makes there, if absent, the sign-in
# certificate for login.yahoo.com (server.p12) and the clients' trust store (truststore.p12,
# password changeit), and prints "stubs ready" once YMSG (YMSG_PORT, 5050) and HTTPS (HTTPS_PORT,
# 443) listen. ACCOUNTS names another accounts file (default stubs/accounts.txt).
set -e
cd "$(dirname "$0")/.."
out=target/stubs
mkdir -p "$out"
javac -nowarn -d "$out" stubs/*.java
if [ ! -f "$out/server.p12" ]; then
  rm -f "$out/truststore.p12"
  keytool -genkeypair -alias login -keyalg RSA -keysize 2048 -validity 3650 -dname CN=login.yahoo.com \
    -ext SAN=dns:login.yahoo.com,dns:localhost,ip:127.0.0.1 -keystore "$out/server.p12" -storetype PKCS12 \
    -storepass changeit 2>/dev/null
fi
if [ ! -f "$out/truststore.p12" ]; then
  keytool -exportcert -rfc -alias login -keystore "$out/server.p12" -storepass changeit -file "$out/server.pem" 2>/dev/null
  keytool -importcert -noprompt -alias login -file "$out/server.pem" -keystore "$out/truststore.p12" -storetype PKCS12 \
    -storepass changeit >/dev/null 2>&1
fi
exec java -cp "$out" YmsgServer
