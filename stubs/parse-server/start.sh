#!/bin/bash
# Starts the local Parse backend (idempotent): PostgreSQL 15 + PostGIS, role, database, npm deps,
# the server in the background (log and pid under this folder), then loads the demo data (seed/).
# Env: PARSE_DB (database, default parse); PARSE_RESET=1 (drop it first); PARSE_PORT (1337). The server listens on 127.0.0.1 and
# reaches PostgreSQL over /var/run/postgresql, so it also runs inside `unshare -n`.
set -euo pipefail
cd "$(dirname "$0")"
export PARSE_DB="${PARSE_DB:-parse}"
PORT="${PARSE_PORT:-1337}"
URL="http://127.0.0.1:$PORT/parse"
export PARSE_SERVER_URL="$URL"

missing=()
command -v pg_ctlcluster >/dev/null || missing+=(postgresql)
dpkg -s postgresql-15-postgis-3 >/dev/null 2>&1 || missing+=(postgresql-15-postgis-3)
command -v curl >/dev/null || missing+=(curl)
command -v node >/dev/null || missing+=(nodejs npm)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}"
fi

# Password log-in for role parse over the local socket (before the default peer rules).
HBA=/etc/postgresql/15/main/pg_hba.conf
if ! grep -q '^local all parse scram-sha-256' "$HBA"; then
  sed -i '0,/^local/s//local all parse scram-sha-256\nlocal/' "$HBA"
  pg_ctlcluster 15 main reload 2>/dev/null || true
fi
pg_lsclusters -h | grep -q '^15 *main .*online' || pg_ctlcluster 15 main start

psql_pg() { runuser -u postgres -- psql -qtAX -v ON_ERROR_STOP=1 "$@"; }
# PARSE_RESET=1: start from an empty database (CI), so only the demo data is there.
if [ "${PARSE_RESET:-}" = 1 ] && ! curl -sf "$URL/health" >/dev/null; then
  psql_pg -v db="$PARSE_DB" <<<"SELECT format('DROP DATABASE IF EXISTS %I', :'db') \gexec"
fi
psql_pg -v db="$PARSE_DB" <<'SQL'
SELECT 'CREATE ROLE parse LOGIN SUPERUSER PASSWORD ''parse''' WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'parse') \gexec
SELECT format('CREATE DATABASE %I OWNER parse', :'db') WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL
psql_pg -d "$PARSE_DB" -c 'CREATE EXTENSION IF NOT EXISTS postgis'

[ -d node_modules ] || npm ci --no-audit --no-fund

if ! curl -sf "$URL/health" >/dev/null; then
  nohup node index.js >"server-$PARSE_DB.log" 2>&1 &
  echo $! >"server-$PARSE_DB.pid"
  for _ in $(seq 1 120); do
    curl -sf "$URL/health" >/dev/null && break
    kill -0 "$(cat "server-$PARSE_DB.pid")" 2>/dev/null || { cat "server-$PARSE_DB.log"; exit 1; }
    sleep 0.5
  done
  curl -sf "$URL/health" >/dev/null || { echo "parse-server did not answer"; cat "server-$PARSE_DB.log"; exit 1; }
fi
node seed.js
echo "Parse server ready at $URL (db $PARSE_DB)"
