#!/usr/bin/env bash
# Starts what the server and its tests need on this machine: MariaDB and Redis (installed from
# Debian's packages when missing), the database `uaf` with its user, schema and config rows.
# The SQL is loaded only into a new, empty database, so an operator's settings stay.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v mariadbd >/dev/null 2>&1 || ! command -v redis-server >/dev/null 2>&1; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get -o DPkg::Lock::Timeout=600 update -q
    apt-get -o DPkg::Lock::Timeout=600 install -y -q mariadb-server mariadb-client redis-server
fi

if ! mysqladmin ping --silent >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (service mariadb start || (mysqld_safe --user=mysql >/dev/null 2>&1 &)) >/dev/null 2>&1 || true
    for _ in $(seq 1 60); do mysqladmin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mysqladmin ping --silent

if ! redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1; then
    redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --appendonly no
    for _ in $(seq 1 30); do redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1 && break; sleep 1; done
fi
redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null

mysql <<'SQL'
CREATE DATABASE IF NOT EXISTS uaf DEFAULT CHARACTER SET utf8mb4 COLLATE utf8mb4_bin;
CREATE USER IF NOT EXISTS 'uaf'@'localhost' IDENTIFIED BY 'uaf';
CREATE USER IF NOT EXISTS 'uaf'@'127.0.0.1' IDENTIFIED BY 'uaf';
GRANT ALL PRIVILEGES ON uaf.* TO 'uaf'@'localhost';
GRANT ALL PRIVILEGES ON uaf.* TO 'uaf'@'127.0.0.1';
GRANT ALL PRIVILEGES ON `uaf\_test%`.* TO 'uaf'@'localhost';
GRANT ALL PRIVILEGES ON `uaf\_test%`.* TO 'uaf'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL

if [ "$(mysql -N -e "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema='uaf'")" = "0" ]; then
    mysql uaf < src/main/resources/sql/schema.sql
    mysql uaf < src/main/resources/sql/config.sql
fi
echo "MariaDB (database uaf) and Redis (127.0.0.1:6379) are running."
