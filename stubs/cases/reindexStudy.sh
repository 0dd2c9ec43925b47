#!/usr/bin/env bash
# Stand-in for the outside indexer $CASES_HOME/reindexStudy.sh of the DICOM receiver: builds a study's rows
# (STUDYTBL, OBJECTTBL; received now) from the DICOM headers of the files in its folder (dcmtk's dcmdump), removes the rows of
# files that are gone, and gives a new study its storestate (owned here) and its STUDYDIR references.
#   reindexStudy.sh [-b] [-m] <study>
#   -b  batch: no line is printed for each file
#   -m  the object rows written are marked DIRTY, to be synchronized to a database-only parent
# It runs in the device's environment (DATA_REPOSITORY, DICOM_VAR, REFCOUNT_VAR, CONF, DB_*, STUDYTBL, OBJECTTBL), completed
# with ../env.sh.
set -euo pipefail
. "$(dirname "${BASH_SOURCE[0]}")/../env.sh"
batch=0 dirty=0
while getopts bm opt; do
  case $opt in b) batch=1 ;; m) dirty=1 ;; *) echo "usage: $0 [-b] [-m] <study>" >&2; exit 2 ;; esac
done
shift $((OPTIND - 1))
[ $# -eq 1 ] || { echo "usage: $0 [-b] [-m] <study>" >&2; exit 2; }
study=$1
dir="$DATA_REPOSITORY/$study"
[ -d "$dir" ] || { echo "no folder for study $study" >&2; exit 1; }
mkdir -p "$dir/.info"

sql() { mariadb -u"$DB_USER" -p"$DB_PASSWORD" "$DB_NAME" -N -e "$1"; }
q() { [ -z "$1" ] && echo NULL || printf "'%s'" "$(printf '%s' "$1" | sed "s/\\\\/\\\\\\\\/g; s/'/''/g")"; }
tag() { sed -n "s/^($1) .. \[\(.*\)\].*/\1/p" <<<"$2" | head -1; }
num() { local v; v=$(sed -n "s/^($2) US \([0-9]*\).*/\1/p" <<<"$1" | head -1); echo "${v:-0}"; }
# DICOM dates and times (DA yyyymmdd, TM hhmmss.frac) as the tables hold them: yyyy-mm-dd, hh:mm:ss
da() { sed 's/^\(....\)\(..\)\(..\)$/\1-\2-\3/' <<<"$1"; }
tm() { sed 's/^\(..\)\(..\)\(..\).*/\1:\2:\3/' <<<"$1"; }

files=() stmts=""
for f in "$dir"/*; do
  [ -f "$f" ] || continue
  h=$(dcmdump -q +P 0008,0016 +P 0008,0012 +P 0008,0013 +P 0028,0010 +P 0028,0011 +P 0020,000d +P 0008,0018 +P 0020,000e +P 0008,0060 +P 0010,0010 +P 0010,0020 +P 0008,0050 \
      +P 0008,0020 +P 0008,0030 +P 0008,0080 +P 0008,1030 +P 0018,0015 +P 0008,103e "$f" 2>/dev/null) || continue
  [ "$(tag 0020,000d "$h")" = "$study" ] || { echo "$f is no file of study $study" >&2; continue; }
  name=$(basename "$f")
  files+=("$name")
  stmts+="REPLACE INTO $OBJECTTBL (STYIUID, FNAME, SOPIUID, SOPCLUID, IROWS, ICOLUMNS, PBACQDATE, PBACQTIME, SERIUID, OMODALITY,
    SIZE, DIRTY, SERDESCR) VALUES ($(q "$study"), $(q "$name"), $(q "$(tag 0008,0018 "$h")"), $(q "$(tag 0008,0016 "$h")"),
    $(num "$h" 0028,0010), $(num "$h" 0028,0011), $(q "$(tag 0008,0012 "$h")"), $(q "$(tag 0008,0013 "$h")"), $(q "$(tag 0020,000e "$h")"), $(q "$(tag 0008,0060 "$h")"), $(stat -c %s "$f"), $dirty,
    $(q "$(tag 0008,103e "$h")"));"
  study_row="$(q "$(tag 0010,0010 "$h")"), $(q "$(tag 0010,0020 "$h")"), $(q "$(tag 0008,0050 "$h")"), $(q "$(da "$(tag 0008,0020 "$h")")"),
    $(q "$(tm "$(tag 0008,0030 "$h")")"), $(q "$(tag 0008,0060 "$h")"), $(q "$(tag 0008,0080 "$h")"), $(q "$(tag 0008,1030 "$h")"), $(q "$(tag 0018,0015 "$h")")"
  [ $batch = 1 ] || echo "indexed $name"
done
[ ${#files[@]} -gt 0 ] || { echo "no DICOM file of study $study in $dir" >&2; exit 1; }
keep=$(for n in "${files[@]}"; do printf "%s," "$(q "$n")"; done)
sql "INSERT INTO $STUDYTBL (STYIUID, PNAME, PID, ACCNO, THEDATE, THETIME, MODALITY, INSTNAME, STYDESCR, BODYPART,
  MAINST, RCVDATE, RCVTIME, NUMOFIMG, NUMOFOBJ, SRCSTUDY) VALUES ($(q "$study"), $study_row, 0, CURDATE(), CURTIME(),
  ${#files[@]}, ${#files[@]}, $(q "$study")) ON DUPLICATE KEY UPDATE PNAME=VALUES(PNAME), PID=VALUES(PID), ACCNO=VALUES(ACCNO),
  THEDATE=VALUES(THEDATE), THETIME=VALUES(THETIME), MODALITY=VALUES(MODALITY), INSTNAME=VALUES(INSTNAME),
  STYDESCR=VALUES(STYDESCR), BODYPART=VALUES(BODYPART), NUMOFIMG=VALUES(NUMOFIMG), NUMOFOBJ=VALUES(NUMOFOBJ);
  $stmts DELETE FROM $OBJECTTBL WHERE STYIUID=$(q "$study") AND FNAME NOT IN (${keep%,});"

state="$DICOM_VAR/state/$study.rec"
if [ ! -f "$state" ]; then
  mode=$(sed -n 's/^ProcessMode="\{0,1\}\([^"]*\)"\{0,1\}$/\1/p' "$CONF/self.rec")
  mkdir -p "$(dirname "$state")"
  printf 'OwnerDevice="NULL"\nProcessMode="%s"\nStagedDevices="NULL"\nStudyOwner="yes"\n' "${mode:-Process}" >"$state"
fi
# STUDYDIR references (ReferenceCounter, DirHash): REFERRER="<file>" for each file of the folder, as a DICOM receiver
# registers them; the other referrers stay
refs="$REFCOUNT_VAR/STUDYDIR/${study: -2}/$study"
mkdir -p "$(dirname "$refs")"
own=$(for n in "${files[@]}"; do echo "REFERRER=\"$n\" "; done)
{ echo "#reindexStudy"; for n in "${files[@]}"; do echo "REFERRER=\"$n\" 1"; done
  [ -f "$refs" ] && grep -v "^#" "$refs" | grep -vF "$own" || true; } >"$refs.tmp"
mv "$refs.tmp" "$refs"
# the STUDYDB reference of the study's row: REFERRER="database"
db="$REFCOUNT_VAR/STUDYDB/${study: -2}/$study"
mkdir -p "$(dirname "$db")"
grep -q '^REFERRER="database" ' "$db" 2>/dev/null || echo 'REFERRER="database" 1' >>"$db"
