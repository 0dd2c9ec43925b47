#!/usr/bin/env bash
# Stand-in for the outside report parser $SR_HOME/parserep.sh: prints the stored report of a study (the file
# .report/report.rec of its folder in $DATA_REPOSITORY, kept by mellevex.util.Report) as lines key=value, URL-encoded:
# the report's values, numofinterpretations and int<i>_<key>, numofexternals and ext<i>_<key>; "INVALID VERSION" for
# a report of a version it does not read. A study without a report has no interpretations and no externals.
#   parserep.sh -S <study> [-o <file>] [-w | -e]
#   -o  print into the file instead
#   -w  without the interpretations' sounds; -e with them, embedded as int<i>_sound (Base64)
# It completes the device's environment with ../env.sh.
set -euo pipefail
. "$(dirname "${BASH_SOURCE[0]}")/../env.sh"
study= out=/dev/stdout embed=0
while getopts S:o:we opt; do
  case $opt in S) study=$OPTARG ;; o) out=$OPTARG ;; w) embed=0 ;; e) embed=1 ;; *) exit 2 ;; esac
done
[ -n "$study" ] || { echo "usage: $0 -S <study> [-o <file>] [-w | -e]" >&2; exit 2; }
dir="$DATA_REPOSITORY/$study/.report"
{
  if [ ! -f "$dir/report.rec" ]; then
    printf 'numofinterpretations=0\nnumofexternals=0\n'
  elif ! grep -qx 'version=1' "$dir/report.rec"; then
    echo "INVALID VERSION"
  else
    grep -v '^version=' "$dir/report.rec"
    if [ $embed = 1 ]; then
      sed -n 's/^int\([0-9]*\)_sopiuid=\(.*\)$/\1 \2/p' "$dir/report.rec" | while read -r i uid; do
        uid=$(printf '%b' "${uid//%/\\x}")
        [ -f "$dir/$uid.snd" ] && printf 'int%s_sound=%s\n' "$i" "$(base64 -w0 "$dir/$uid.snd" | sed 's/+/%2B/g; s/\//%2F/g; s/=/%3D/g')"
      done
    fi
  fi
} >"$out"
