#!/usr/bin/env bash
# Starts the game in MicroEmulator on the 128x128 device of device/dj128.xml.
#   ./run.sh            the emulator window (needs a display)
#   ./run.sh headless   no window (for scripts; it never exits by itself)
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -ntp compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
host=org.microemu.app.Main
if [ "${1:-}" = headless ]; then host="-Djava.awt.headless=true org.microemu.app.Headless"; fi
exec java -cp "target/classes:$(cat target/classpath.txt)" $host \
    --appclassloader system --device device/dj128.xml --propertiesjad device/game.jad GloftDJMT
