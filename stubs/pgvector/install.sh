#!/bin/sh
# Stand-in for pgvector: copies the SQL-only `vector` extension into PostgreSQL's extension folder (run as root).
set -e
here=$(cd "$(dirname "$0")" && pwd)
dir=$(psql -h "${PGHOST:-127.0.0.1}" -U "${PGUSER:-postgres}" -Atc \
      "SELECT setting FROM pg_config WHERE name = 'SHAREDIR'" 2>/dev/null || true)
[ -n "$dir" ] || dir=$(pg_config --sharedir 2>/dev/null || true)
[ -n "$dir" ] || dir=$(ls -d /usr/share/postgresql/*/ 2>/dev/null | sort -V | tail -n 1)
dir="${dir%/}/extension"
[ -d "$dir" ] || { echo "PostgreSQL extension folder not found: $dir" >&2; exit 1; }
cp "$here/vector.control" "$here"/vector--*.sql "$dir/"
echo "installed vector stand-in into $dir"
