#!/usr/bin/env bash
# Stand-in for the identity server's enRole database: run as root, it installs and starts
# PostgreSQL 15 (cluster 15/main), creates role and database enrole and loads enrole-schema.sql.
# Safe to run again.
set -e
cd "$(dirname "$0")"
command -v pg_ctlcluster >/dev/null || { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -qy postgresql; }
pg_lsclusters -h | grep -q '^15 *main ' || pg_createcluster 15 main
pg_lsclusters -h | grep -q '^15 *main .*online' || pg_ctlcluster 15 main start
sql() { runuser -u postgres -- psql -qtA -v name=enrole <<< "$1"; }
[ "$(sql "SELECT 1 FROM pg_roles WHERE rolname = :'name'")" = 1 ] || sql "CREATE ROLE :\"name\" LOGIN PASSWORD :'name'"
[ "$(sql "SELECT 1 FROM pg_database WHERE datname = :'name'")" = 1 ] || sql "CREATE DATABASE :\"name\" OWNER :\"name\""
PGPASSWORD=enrole psql -q -h localhost -U enrole -d enrole -f enrole-schema.sql
