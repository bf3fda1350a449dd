#!/bin/sh
# HungrySD backend: ./run.sh start | stop   (PostgreSQL cluster on 127.0.0.1:5433, Parse Server on 127.0.0.1:1337/parse)
set -e
cd "$(dirname "$0")"
ROOT="${TMPDIR:-/tmp}/hungrysd-backend"
PG="$ROOT/pg"
BIN=/usr/lib/postgresql/15/bin
PIDFILE="$ROOT/server.pid"
PSQL="env PGOPTIONS=-cclient_min_messages=warning $BIN/psql -h 127.0.0.1 -p 5433 -U postgres -v ON_ERROR_STOP=1 -qtA"
as_pg() { runuser -u postgres -- "$@"; }
running() { [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; }

start() {
  dpkg -s postgresql-15-postgis-3 >/dev/null 2>&1 ||
    apt-get install -y postgresql-15-postgis-3 || { apt-get update && apt-get install -y postgresql-15-postgis-3; }
  [ -d node_modules ] || npm ci
  mkdir -p "$ROOT"
  if [ ! -f "$PG/PG_VERSION" ]; then
    mkdir -p "$PG" && chown postgres:postgres "$PG" && chmod 700 "$PG"
    as_pg "$BIN/initdb" -D "$PG" -U postgres --auth=trust -E UTF8 >"$ROOT/initdb.log"
  fi
  as_pg "$BIN/pg_ctl" -D "$PG" status >/dev/null 2>&1 ||
    as_pg "$BIN/pg_ctl" -D "$PG" -l "$PG/postgres.log" -w -o "-c listen_addresses=127.0.0.1 -p 5433 -k ''" start >/dev/null
  [ "$($PSQL -d postgres -c "SELECT 1 FROM pg_database WHERE datname='hungrysd'")" = 1 ] ||
    $PSQL -d postgres -c "CREATE DATABASE hungrysd"
  $PSQL -d hungrysd -c "CREATE EXTENSION IF NOT EXISTS postgis"
  if ! running; then
    TZ=America/Los_Angeles setsid nohup node index.js >>"$ROOT/server.log" 2>&1 </dev/null &
    echo $! >"$PIDFILE"
  fi
  i=0
  until curl -sf http://127.0.0.1:1337/parse/health >/dev/null; do
    i=$((i + 1)); [ $i -lt 120 ] && running || { echo "server did not start, see $ROOT/server.log" >&2; exit 1; }
    sleep 0.5
  done
  node seed.js
  echo "HungrySD backend up: http://127.0.0.1:1337/parse (log $ROOT/server.log)"
}

stop() {
  if running; then
    kill "$(cat "$PIDFILE")"
    while running; do sleep 0.2; done
  fi
  rm -f "$PIDFILE"
  if [ -f "$PG/PG_VERSION" ] && as_pg "$BIN/pg_ctl" -D "$PG" status >/dev/null 2>&1; then
    as_pg "$BIN/pg_ctl" -D "$PG" -m fast -w stop >/dev/null
  fi
  echo "HungrySD backend stopped"
}

case "$1" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
