#!/usr/bin/env bash
# Stand-in for the outside tool $TOOLS_HOME/unfinal.sh: sets the signed (APPROVED) interpretations of a study's
# stored report (.report/report.rec of its folder in $DATA_REPOSITORY) back to PRELIMINARY, in the file and in
# $REPORTTBL, keeping the signed report in the backup folder.
#   unfinal.sh <study> <backupDir>
set -euo pipefail
[ $# -eq 2 ] || { echo "usage: $0 <study> <backupDir>" >&2; exit 2; }
study=$1 backup=$2
rec="$DATA_REPOSITORY/$study/.report/report.rec"
[ -f "$rec" ] || { echo "study $study has no report" >&2; exit 1; }
grep -q '^int[0-9]*_statid=APPROVED$' "$rec" || { echo "the report of $study is not signed" >&2; exit 1; }
mkdir -p "$backup"
cp "$rec" "$backup/report.rec"
now=$(date '+%Y-%m-%d %H:%M:%S.%3N' | sed 's/ /+/; s/:/%3A/g')
sed -i 's/^\(int[0-9]*_statid\)=APPROVED$/\1=PRELIMINARY/; s/^LastModifiedDateTime=.*/LastModifiedDateTime='"$now"'/' "$rec"
mariadb -u"$DB_USER" -p"$DB_PASSWORD" "$DB_NAME" -e "UPDATE $REPORTTBL SET ISTATUS='PRELIMINARY' WHERE SRCSTUDY='${study//\'/\'\'}' AND ISTATUS='APPROVED'"
