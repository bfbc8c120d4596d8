#!/bin/sh
# Installs MariaDB from Debian's packages when it is missing, starts it, and creates each
# database named (allonto when none is), with the user allonto/allonto of hibernate.properties
# and the tables of fr/src/main/sql/schema.sql.
set -e
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mysqladmin ping >/dev/null 2>&1 || service mariadb start
mysql -uroot -e "CREATE USER IF NOT EXISTS 'allonto'@'localhost' IDENTIFIED BY 'allonto'"
for db in ${@:-allonto}; do
  mysql -uroot -e "CREATE DATABASE IF NOT EXISTS $db; GRANT ALL ON $db.* TO 'allonto'@'localhost'"
  mysql -uroot "$db" < fr/src/main/sql/schema.sql
done
