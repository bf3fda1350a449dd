#!/usr/bin/env bash
# Installs what is missing, starts the backend (stubs/server) and runs the tests.
set -eo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -q && apt-get install -y -q aapt android-framework-res
fi
# The tests start from the seeded data alone: a fresh database each run.
bash stubs/server/run.sh stop
rm -rf "${TMPDIR:-/tmp}/hungrysd-backend"
bash stubs/server/run.sh start
mvn -B test "$@"
