#!/usr/bin/env bash
# Creates the role dbanalyzer, its database dbanalyzer with the analyzer's tables (db/schema.sql) and the
# database dbanalyzer_test that the tests use, where missing. Needs a running local PostgreSQL; run as root
# or as a user that may become postgres.
set -eu
cd "$(dirname "$0")"
psql_as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- psql "$@"; else sudo -u postgres psql "$@"; fi; }
psql_as_postgres -qtAc "SELECT 1 FROM pg_roles WHERE rolname = 'dbanalyzer'" | grep -q 1 \
  || psql_as_postgres -qc "CREATE ROLE dbanalyzer LOGIN PASSWORD 'dbanalyzer'"
for db in dbanalyzer dbanalyzer_test; do
  psql_as_postgres -qtAc "SELECT 1 FROM pg_database WHERE datname = '$db'" | grep -q 1 \
    || psql_as_postgres -qc "CREATE DATABASE $db OWNER dbanalyzer"
done
if [ -z "$(PGPASSWORD=dbanalyzer psql -h localhost -U dbanalyzer -d dbanalyzer -tAc "SELECT to_regclass('dbanalyzerstatus')")" ]; then
  PGPASSWORD=dbanalyzer psql -q -v ON_ERROR_STOP=1 -h localhost -U dbanalyzer -d dbanalyzer -f schema.sql
fi
