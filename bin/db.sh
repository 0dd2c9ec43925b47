#!/usr/bin/env bash
# Installs MariaDB and dcmtk (the DICOM tools that the stubs use) from Debian's packages where they are absent,
# starts MariaDB where it is not running, and creates the user that the devices connect as (DB_USER/DB_PASSWORD of
# the device's environment; each device makes its own database at its start).
set -e
export DEBIAN_FRONTEND=noninteractive
if ! command -v mariadb >/dev/null 2>&1 || ! command -v dcmdump >/dev/null 2>&1; then
  apt-get update -q >/dev/null
  apt-get install -y -q mariadb-server dcmtk >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  service mariadb start >/dev/null 2>&1 || true
  for i in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE USER IF NOT EXISTS 'mellevex'@'localhost' IDENTIFIED BY 'mellevex';
  GRANT ALL PRIVILEGES ON *.* TO 'mellevex'@'localhost';"
