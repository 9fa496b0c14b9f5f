#!/usr/bin/env bash
# 安装（没有时）并启动 MariaDB，载入示例库 report（example/report.sql）；重复运行无害
set -e
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null 2>&1; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
	# 不应答的旧 mariadbd（pid 文件里还有它）会让 mysqld_safe 拒绝启动：先停掉，去掉它留下的文件
	pkill -9 -x mysqld_safe || true
	pkill -9 -x mariadbd && sleep 1 || true
	rm -f /run/mysqld/mysqld.pid /run/mysqld/mysqld.sock
	mkdir -p /run/mysqld
	chown mysql:mysql /run/mysqld
	setsid nohup mysqld_safe --bind-address=127.0.0.1 </dev/null >/dev/null 2>&1 &
	for i in $(seq 60); do
		mariadb-admin ping --silent >/dev/null 2>&1 && break
		sleep 1
	done
fi
mariadb -uroot < report.sql
echo "MariaDB is up, database report loaded"
