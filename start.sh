#!/usr/bin/env bash
# Starts the app in its host: the stand-in servers from stubs/servers run on local ports, and
# Robolectric creates and runs MainActivity with the settings pointing at them (see README).
set -euo pipefail
cd "$(dirname "$0")"
LICENSE_PORT=${LICENSE_PORT:-18081}
WEATHER_PORT=${WEATHER_PORT:-18082}
java stubs/servers/stubserver/LicenseServer.java "$LICENSE_PORT" 1.2.0 \
    "http://127.0.0.1:$LICENSE_PORT/download/gps-map-camera-1.2.0.apk" "24.6 MB" \
    "Faster capture; New stamp layouts" &
LICENSE_PID=$!
java stubs/servers/stubserver/WeatherServer.java "$WEATHER_PORT" stubs/servers/weather-places.csv &
WEATHER_PID=$!
trap 'kill $LICENSE_PID $WEATHER_PID 2>/dev/null || true' EXIT
for port in "$LICENSE_PORT" "$WEATHER_PORT"; do
    for _ in $(seq 1 50); do (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.2; done
done
mvn -B -q test -Pstart \
    -Dlicense.server.url="http://127.0.0.1:$LICENSE_PORT/license.php" \
    -Dweather.api.url="http://127.0.0.1:$WEATHER_PORT"
