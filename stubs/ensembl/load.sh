#!/bin/sh
# Creates (again) the stand-in Ensembl core database on the local MariaDB (run ./setup-db.sh
# first, which installs and starts it): the tables of ensembl-core-standin.sql, the rows of the
# genome file, and the user "anonymous" (no password) the example programs connect as, allowed
# to SELECT there.   stubs/ensembl/load.sh [database [rows.sql]]
set -e
cd "$(dirname "$0")/../.."
db=${1:-ensembl_standin_core}
mysql -uroot -e "CREATE DATABASE IF NOT EXISTS $db; CREATE USER IF NOT EXISTS 'anonymous'@'localhost';
  GRANT SELECT ON $db.* TO 'anonymous'@'localhost'"
cat stubs/ensembl/ensembl-core-standin.sql "${2:-fr/src/test/resources/ensembl/genome.sql}" | mysql -uroot "$db"
