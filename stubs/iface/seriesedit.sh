#!/usr/bin/env bash
# Stand-in for the outside editor $IFACE_HOME/seriesedit.sh: writes the lines "(gggg,eeee)=value" of a mod file into the
# files of one series of a study's folder in $DATA_REPOSITORY, those whose Series Instance UID (0020,000e) is <series>
# (dcmtk's dcmodify, inserting or overwriting).
#   seriesedit.sh -f <modfile> -u <user> -s <study> -e <series> [-n] [-r]
#   -r  re-index the study afterwards ($CASES_HOME/reindexStudy.sh); -n has no effect here
# Blank lines of the mod file are ignored. It completes the device's environment with ../env.sh.
set -euo pipefail
. "$(dirname "${BASH_SOURCE[0]}")/../env.sh"
usage() { echo "usage: $0 -f <modfile> -u <user> -s <study> -e <series> [-n] [-r]" >&2; exit 2; }
mod= user= study= series= reindex=0
while getopts f:u:s:e:nr opt; do
  case $opt in
    f) mod=$OPTARG ;; u) user=$OPTARG ;; s) study=$OPTARG ;; e) series=$OPTARG ;; r) reindex=1 ;; n) ;; *) usage ;;
  esac
done
[ $# -eq $((OPTIND - 1)) ] && [ -n "$mod" ] && [ -n "$user" ] && [ -n "$study" ] && [ -n "$series" ] || usage
[ -f "$mod" ] && [ -r "$mod" ] || { echo "cannot read $mod" >&2; exit 1; }
dir="$DATA_REPOSITORY/$study"
[ -d "$dir" ] || { echo "no folder for study $study" >&2; exit 1; }
args=()
while IFS= read -r line; do args+=(-i "$line"); done < <(grep -v '^[[:space:]]*$' "$mod" || true)
found=0
for f in "$dir"/*; do
  [ -f "$f" ] || continue
  [ "$(dcmdump -q +P 0020,000e "$f" 2>/dev/null | sed -n 's/^([^)]*) .. \[\(.*\)\].*/\1/p' | head -1)" = "$series" ] || continue
  found=1
  [ ${#args[@]} -eq 0 ] || dcmodify -nb "${args[@]}" "$f"
done
[ $found = 1 ] || { echo "no file of series $series in study $study" >&2; exit 1; }
[ $reindex = 0 ] || "$CASES_HOME/reindexStudy.sh" -b "$study"
