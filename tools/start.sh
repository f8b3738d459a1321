#!/usr/bin/env bash
# The start: the feed server stand-in as its own process, then the app under Robolectric
# (src/test/java/com/calvabex/AppStart.java); screenshots go to target/screens/.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile
java stubs/feed-server/FeedServer.java &
server=$!
trap 'kill $server' EXIT
for i in $(seq 60); do (echo > /dev/tcp/localhost/8089) 2>/dev/null && break; sleep 0.5; done
mvn -B -q surefire:test -Dtest=AppStart
