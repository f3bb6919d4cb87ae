#!/bin/bash
# Builds the app and runs all tests. Maven fetches what it needs first; the tests then run
# offline inside a private network namespace that has only loopback, so no packet leaves the
# machine. Extra arguments go to Maven (e.g. -Dtest=MeterUDPClientTest).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false
exec unshare -n sh -c 'ip link set lo up && ip route add 224.0.0.0/4 dev lo && exec mvn -o -B surefire:test "$@"' sh "$@"
