#!/bin/bash
# Creates role georepo, the three databases and their schema. Run as root; re-runnable.
set -euo pipefail
cd "$(dirname "$0")"
export PGOPTIONS="-c client_min_messages=warning"
pg() { (cd / && runuser -u postgres -- psql -X -q -At -v ON_ERROR_STOP=1 "$@"); }

pg -c "DO \$\$ BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'georepo') THEN CREATE ROLE georepo; END IF; END \$\$;"
pg -c "ALTER ROLE georepo LOGIN PASSWORD 'georepo';"
pg -c "GRANT pg_read_server_files TO georepo;"

for db in georepo_data georepo_meta georepo_auth; do
  if [ -z "$(pg -c "SELECT 1 FROM pg_database WHERE datname = '$db';")" ]; then
    pg -c "CREATE DATABASE $db OWNER georepo ENCODING 'UTF8' TEMPLATE template0;"
  fi
done
pg -d georepo_data -c "CREATE EXTENSION IF NOT EXISTS postgis;"

# the schema files are loaded as role georepo, so georepo owns the tables
for db in georepo_data georepo_meta georepo_auth; do
  { echo "SET ROLE georepo;"; cat "$db.sql"; } | pg -d "$db"
done
echo "georepo databases set up."

# files georepo-server reads under GEOREPO_SERVER_BASE_PATH (invoice template, default app icon)
mkdir -p /var/tmp/georepo/server && cp -r ../server-base/. /var/tmp/georepo/server/
