#!/bin/bash
# Starts the site at https://localhost:8443/ustorit/ : MariaDB if it is not running, the
# database, its user and the schema when absent, the keys when absent, then Jetty.
# "./start.sh db" stops after the database (the tests use ustorit_test, which they make).
set -e
cd "$(dirname "$0")"
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
# each user the site has loaded may keep a connection of his own open (UserInfo)
mariadb -e "SET GLOBAL max_connections=5000"
mariadb -e "CREATE USER IF NOT EXISTS 'ustorit'@'localhost' IDENTIFIED BY 'ustorit';
  GRANT ALL ON ustorit.* TO 'ustorit'@'localhost';
  GRANT ALL ON ustorit_test.* TO 'ustorit'@'localhost';"
if ! mariadb -e "USE ustorit" 2>/dev/null; then
  mariadb -e "CREATE DATABASE ustorit CHARACTER SET utf8mb4"
  mariadb ustorit < src/main/sql/schema.sql
fi
[ "$1" = db ] && exit 0
stubs/ca.sh init
exec mvn -B jetty:run
