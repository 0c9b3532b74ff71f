#!/usr/bin/env bash
# Builds the game, starts the game server's stand-in (stubs/server) on 127.0.0.1:18765 and
# opens the game in MicroEmulator's phone window with the app properties of citycentral.jad.
# With no DISPLAY it starts Xvfb on :99 (apt-get install xvfb).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
java -cp "$CP" app.stub.GameServer 18765 &
SERVER=$!
trap 'kill $SERVER ${XVFB:-} 2>/dev/null || true' EXIT
if [ -z "${DISPLAY:-}" ]; then
    Xvfb :99 -screen 0 800x600x24 >/dev/null 2>&1 &
    XVFB=$!
    export DISPLAY=:99
    sleep 1
fi
java -cp "$CP" org.microemu.app.Main --usesystemclassloader --propertiesjad citycentral.jad \
    --logCallLocation false app.citycentral.AppMain
