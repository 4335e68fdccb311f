#!/usr/bin/env bash
# The start (README.md): the example drive against the driver portal stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$PWD/target/stubs
mkdir -p "$out"
[ -f "$out/portal.p12" ] || keytool -genkeypair -alias portal -keyalg RSA -dname CN=app.driver-portal.example \
    -ext san=dns:app.driver-portal.example -validity 30 -keystore "$out/portal.p12" -storepass changeit
[ -f "$out/json.jar" ] || mvn -q dependency:copy -Dartifact=org.json:json:20240303 \
    -DoutputDirectory="$out" -Dmdep.stripVersion=true
echo "127.0.0.1 app.driver-portal.example" > "$out/hosts"

token=$(od -An -N12 -tx1 /dev/urandom | tr -d ' \n')
java -cp "$out/json.jar" stubs/DriverPortal.java "$out/portal.p12" changeit "$token" \
    "$(date -u -d '+8 hours' +%Y-%m-%dT%H:%M:%SZ)" &
portal=$!
trap 'r=$?; kill $portal; wait $portal || :; exit $r' EXIT

mvn -q test -Dtest=DriveExample -Dsurefire.failIfNoSpecifiedTests=false \
    -Dhost.settings="-Djdk.net.hosts.file=$out/hosts -Djavax.net.ssl.trustStore=$out/portal.p12 \
-Djavax.net.ssl.trustStorePassword=changeit -Dportal.token=$token"
