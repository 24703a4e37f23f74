#!/usr/bin/env bash
# Starts one phone (MicroEmulator) with the MIDlet suite on BlueCove's emulated Bluetooth.
# Usage: ./phone.sh [MIDlet class]   (default: the game, at.valtanex.game.me.ValtaNexMidlet)
# Run it again for a second phone; the phones share the emulated air of one EmuServer.
# PHONE_MAIN=org.microemu.app.Headless runs a phone without a display.
cd "$(dirname "$0")" || exit 1
[ -f target/valtanex-1.0.jar ] || mvn -q -B package -DskipTests || exit 1
lib=target/lib
bt="$lib/bluecove-2.1.0.jar:$lib/bluecove-emu-2.1.0.jar"
if ! (exec 3<>/dev/tcp/localhost/8090) 2>/dev/null; then
  setsid nohup java -cp "$bt" com.intel.bluetooth.emu.EmuServer >target/emuserver.log 2>&1 &
  for i in $(seq 50); do (exec 3<>/dev/tcp/localhost/8090) 2>/dev/null && break; sleep 0.2; done
fi
exec java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost \
  -cp "$bt:$lib/microemulator-2.0.4.jar:target/valtanex-1.0.jar" \
  "${PHONE_MAIN:-org.microemu.app.Main}" "${1:-at.valtanex.game.me.ValtaNexMidlet}"
