#!/usr/bin/env bash
# The start: runs the stub server on its sample data, opens the main screen (IAct) under
# Robolectric against it, writes target/screen.png and prints the screen's texts, then stops the
# server.
set -euo pipefail
cd "$(dirname "$0")"
log=$(mktemp)
python3 stubs/server/server.py stubs/server/sample.json 0 > "$log" 2>/dev/null &
server=$!
trap 'kill $server; rm -f "$log"' EXIT
for i in $(seq 100); do grep -q "stub server on" "$log" && break; sleep 0.1; done
url=$(sed -n 's/^stub server on \(.*\)$/\1/p' "$log")
mvn -q test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false -Dstub.url="$url"
echo "Screenshot: target/screen.png"
