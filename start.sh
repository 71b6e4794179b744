#!/usr/bin/env bash
# Starts the stubs/ backend on this machine, then the Robolectric launcher (launcher/) against it.
#   ./start.sh [recording.wav]     (a 16 kHz mono 16-bit WAV: queued, then dictated through the bubble)
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8787}
java stubs/Backend.java "$PORT" demo-token &
STUB=$!
trap 'kill $STUB 2>/dev/null' EXIT
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-cp.txt
for _ in $(seq 100); do (echo > "/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break; sleep 0.2; done
java -Drobolectric.usePreinstrumentedJars=false \
  -Dquanovik.backend="http://127.0.0.1:$PORT" -Dquanovik.releases="http://127.0.0.1:$PORT" \
  -Dquanovik.wav="${1:-}" \
  -cp "target/test-classes:target/classes:$(cat target/test-cp.txt)" app.quanovik.Launcher
