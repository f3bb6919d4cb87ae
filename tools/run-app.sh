#!/bin/bash
# Starts the app with the stub meter server: the stub streams the WAV (a made-up 7.1 test tone
# when none is given) and Robolectric hosts MeterActivity for N seconds, saving a PNG of the
# window every few seconds to target/screens/. Both run inside a private network namespace with
# only loopback, and the app's settings point it at 127.0.0.1.
# Usage: tools/run-app.sh [file.wav] [seconds] [LED|Vector|VU|Spectrum|Histogram]
set -euo pipefail
cd "$(dirname "$0")/.."
wav=${1:-target/demo-7.1.wav}
seconds=${2:-20}
style=${3:-}
mvn -B -q test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false
if [ ! -f "$wav" ]; then
    python3 - "$wav" <<'PY'
import math, struct, sys, wave
# 8 channels, 10 s at 48 kHz: a different tone and level on each channel (-18 dB down to -39 dB).
rate, n = 48000, 480000
levels = [-18, -21, -24, -27, -30, -33, -36, -39]
freqs = [440, 550, 660, 110, 880, 990, 1320, 1760]
amp = [10 ** (l / 20) * 32767 for l in levels]
with wave.open(sys.argv[1], "wb") as w:
    w.setnchannels(8); w.setsampwidth(2); w.setframerate(rate)
    w.writeframes(b"".join(struct.pack("<8h", *(int(a * math.sin(2 * math.pi * f * i / rate))
                                                 for a, f in zip(amp, freqs))) for i in range(n)))
PY
fi
rm -rf target/screens
export WAV="$wav" SECONDS_TO_RUN="$seconds" STYLE="$style"
exec unshare -n sh -c 'ip link set lo up && ip route add 224.0.0.0/4 dev lo &&
    java stubs/MeterServer.java "$WAV" "Stub Meter" > target/stub-server.log 2>&1 & stub=$!
    mvn -o -B -q surefire:test -Dtest=AppLauncher -Dlauncher.seconds="$SECONDS_TO_RUN" -Dlauncher.style="$STYLE" -Dsurefire.failIfNoSpecifiedTests=false; rc=$?
    kill $stub; exit $rc'
