#!/usr/bin/env bash
# Starts Tea VPN under Robolectric from its launcher activity and prints the screen (see README).
#   ./start.sh [teavpn://… deep link] [steps, e.g. "Настройки|Назад"]
# On x86_64 NATIVE graphics also saves target/start-<n>.png screenshots.
set -euo pipefail
cd "$(dirname "$0")"
graphics=()
[ "$(uname -m)" = x86_64 ] && graphics=(-Drobolectric.graphicsMode=NATIVE)
exec mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  "${graphics[@]}" -Dstart.uri="${1:-}" -Dstart.steps="${2:-}"
