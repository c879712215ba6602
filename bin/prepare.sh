#!/usr/bin/env bash
# 准备运行环境：确认 PostgreSQL / Redis / RabbitMQ 在本机应答（未应答则启动），
# 安装 pgvector 替身扩展，建库，启动 LLM 替身服务。
#   bash bin/prepare.sh          保留已有数据库
#   bash bin/prepare.sh --fresh  重建数据库
set -euo pipefail
cd "$(dirname "$0")/.."
DB=${JYD_DB:-jyd_framework}
LLM_PORT=${JYD_LLM_PORT:-18080}

up() { timeout 1 bash -c "</dev/tcp/127.0.0.1/$1" 2>/dev/null; }
wait_up() { for _ in $(seq 1 60); do up "$1" && return 0; sleep 1; done; echo "端口 $1 未应答" >&2; return 1; }

up 5432 || pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql)" main start
up 6379 || redis-server --daemonize yes --bind 127.0.0.1 -::1 --port 6379 --save "" --appendonly no \
    --dir /var/lib/redis --logfile /var/log/redis/ci.log
up 5672 || rabbitmq-server -detached
wait_up 5432; wait_up 6379; wait_up 5672

bash stubs/pgvector/install.sh

if [ "${1:-}" = "--fresh" ]; then
  psql -h 127.0.0.1 -U postgres -qc "DROP DATABASE IF EXISTS $DB WITH (FORCE)"
fi
psql -h 127.0.0.1 -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname = '$DB'" | grep -q 1 \
  || psql -h 127.0.0.1 -U postgres -qc "CREATE DATABASE $DB"

if ! up "$LLM_PORT"; then
  nohup python3 stubs/llm/server.py --port "$LLM_PORT" > /tmp/jyd-llm-stub.log 2>&1 &
  wait_up "$LLM_PORT"
fi
