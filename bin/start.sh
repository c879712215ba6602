#!/usr/bin/env bash
# 启动示例应用：准备环境与替身服务，构建并运行 example。
set -euo pipefail
cd "$(dirname "$0")/.."
bash bin/prepare.sh
mvn -q -B install -DskipTests
exec java -jar example/target/jyd-framework-example-1.0.0-SNAPSHOT.jar "$@"
