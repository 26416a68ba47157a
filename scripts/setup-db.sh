#!/usr/bin/env bash
# Installs (Debian's mariadb-server) and starts MariaDB on this machine when it is missing,
# then creates the database and user of the tests and the example and loads the schema.
# Run as root. The names match the defaults of example/FileRepositoryExample.java.
set -eu
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null 2>&1; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
	service mariadb start >/dev/null || (mysqld_safe >/dev/null 2>&1 &)
	for i in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb <<SQL
CREATE DATABASE IF NOT EXISTS filerepository DEFAULT CHARSET utf8mb4;
CREATE USER IF NOT EXISTS 'filerepository'@'localhost' IDENTIFIED BY 'filerepository';
GRANT ALL ON filerepository.* TO 'filerepository'@'localhost';
SQL
mariadb filerepository < src/main/resources/complat_filerepository.sql
echo "MariaDB ready: database filerepository, user filerepository"
