#!/usr/bin/env bash
# Stand-in for the outside editor $IFACE_HOME/processedit.sh: writes the lines "(gggg,eeee)=value" of a mod file and of a
# coercion file into every file of a study's folder in $DATA_REPOSITORY (dcmtk's dcmodify, inserting or overwriting), or
# with -o makes an order: a new study (UID 2.25.<digits>) in $STUDYTBL, holding the mod file's values in the columns of
# the tags' fields ($FIELDSTBL), and its storestate; it prints "ORDER UID:<uid>".
#   processedit.sh [-c <cfg>] [-m <cfg>] [-f <modfile>] [-C <coercion>] -u <user> (-s <study> [-r] | -o) [-n] [-H | -S]
#   -c, -m  edit and merge configurations (lines "<FIELDID> S|H"); soft and hard fields are written alike here
#   -r  re-index the study afterwards ($CASES_HOME/reindexStudy.sh); -n, -H, -S have no effect here
# Blank lines of the mod and coercion files are ignored. It completes the device's environment with ../env.sh.
set -euo pipefail
. "$(dirname "${BASH_SOURCE[0]}")/../env.sh"
usage() { echo "usage: $0 [-c <cfg>] [-m <cfg>] [-f <modfile>] [-C <coercion>] -u <user> (-s <study> [-r] | -o) [-n] [-H | -S]" >&2; exit 2; }
readable() { [ -f "$1" ] && [ -r "$1" ] || { echo "cannot read $1" >&2; exit 1; }; }
mod= coerce= user= study= reindex=0 order=0
while getopts c:m:f:C:u:s:nrHSo opt; do
  case $opt in
    c|m) readable "$OPTARG" ;; f) readable "$OPTARG"; mod=$OPTARG ;; C) readable "$OPTARG"; coerce=$OPTARG ;;
    u) user=$OPTARG ;; s) study=$OPTARG ;; r) reindex=1 ;; o) order=1 ;; n|H|S) ;; *) usage ;;
  esac
done
[ $# -eq $((OPTIND - 1)) ] && [ -n "$user" ] && { [ $order = 1 ] || [ -n "$study" ]; } || usage
sql() { mariadb -u"$DB_USER" -p"$DB_PASSWORD" "$DB_NAME" -N -e "$1"; }
q() { [ -z "$1" ] && echo NULL || printf "'%s'" "$(printf '%s' "$1" | sed "s/\\\\/\\\\\\\\/g; s/'/''/g")"; }
lines() { for m in "$@"; do [ -z "$m" ] || grep -v '^[[:space:]]*$' "$m" || true; done; }
if [ $order = 1 ]; then
  uid="2.25.$(date +%s%N)$$$RANDOM"
  declare -A cols=()
  while IFS= read -r line; do
    t=${line%%=*} v=${line#*=}
    read -r col type < <(sql "SELECT f.DBNAME, f.TYPE FROM $FIELDSTBL f JOIN Dctables t ON t.COLID=f.COLID AND t.TABLENAME='$STUDYTBL'
      WHERE LOWER(CONCAT('(', f.DICOMTAG, ')'))=LOWER($(q "$t")) AND f.DBNAME IS NOT NULL LIMIT 1") || continue
    [ "$type" = DA ] && v=$(sed 's/^\([0-9]\{4\}\)\([0-9]\{2\}\)\([0-9]\{2\}\)$/\1-\2-\3/' <<<"$v")
    cols[$col]=$(q "$v")
  done < <(lines "$mod")
  cols[STYIUID]="'$uid'" cols[SRCSTUDY]="'$uid'" cols[MAINST]=-1 cols[RCVDATE]="CURDATE()" cols[RCVTIME]="CURTIME()"
  names= values=
  for c in "${!cols[@]}"; do names+=",$c" values+=",${cols[$c]}"; done
  sql "INSERT INTO $STUDYTBL (${names#,}) VALUES (${values#,})"
  # the storestate of a new study, as $CASES_HOME/reindexStudy.sh writes it
  mode=$(sed -n 's/^ProcessMode="\{0,1\}\([^"]*\)"\{0,1\}$/\1/p' "$CONF/self.rec" 2>/dev/null || true)
  mkdir -p "$DICOM_VAR/state"
  printf 'OwnerDevice="NULL"\nProcessMode="%s"\nStagedDevices="NULL"\nStudyOwner="yes"\n' "${mode:-Process}" >"$DICOM_VAR/state/$uid.rec"
  echo "ORDER UID:$uid"
  exit 0
fi
dir="$DATA_REPOSITORY/$study"
[ -d "$dir" ] || { echo "no folder for study $study" >&2; exit 1; }
args=()
while IFS= read -r line; do args+=(-i "$line"); done < <(lines "$mod" "$coerce")
for f in "$dir"/*; do
  [ -f "$f" ] && [ ${#args[@]} -gt 0 ] || continue
  dcmodify -nb "${args[@]}" "$f"
done
[ $reindex = 0 ] || "$CASES_HOME/reindexStudy.sh" -b "$study"
