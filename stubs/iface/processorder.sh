#!/usr/bin/env bash
# Stand-in for the outside editor $IFACE_HOME/processorder.sh, which edits an order's files: of the dcmodify-like lines of
# the file (-t "(gggg,eeee)" [-s "(f215,1044)"] -r VR [-v "value"]) it takes the order UID (the -v of (0020,000d)) and its
# new status (the -v of (f215,1002), -5 cancelled), writes into each DICOM file of $DATA_REPOSITORY/<order uid> the private
# sequence (f215,1044) of creator MELLEVEX, whose item holds (0020,000d) UI and (f215,1002) IS (dcmdump, then dump2dcm:
# dcmodify writes no private tag without its creator), and sets MAINST=<status> in the order's row of $STUDYTBL.
#   processorder.sh -f <file> -u <user>
# A file without a status line leaves out (f215,1002) and MAINST. It completes the device's environment with ../env.sh.
set -euo pipefail
. "$(dirname "${BASH_SOURCE[0]}")/../env.sh"
usage() { echo "usage: $0 -f <file> -u <user>" >&2; exit 2; }
file= user=
while getopts f:u: opt; do
  case $opt in f) file=$OPTARG ;; u) user=$OPTARG ;; *) usage ;; esac
done
[ $# -eq $((OPTIND - 1)) ] && [ -n "$file" ] && [ -n "$user" ] || usage
[ -f "$file" ] && [ -r "$file" ] || { echo "cannot read $file" >&2; exit 1; }
uid= status=
while IFS= read -r line || [ -n "$line" ]; do
  [[ $line =~ -t\ +\"?\(([0-9a-fA-F]{4},[0-9a-fA-F]{4})\) ]] || continue
  t=${BASH_REMATCH[1],,}
  [[ $line =~ -v\ +\"([^\"]*)\" || $line =~ -v\ +([^\ \"]+) ]] || continue
  case $t in 0020,000d) uid=${BASH_REMATCH[1]} ;; f215,1002) status=${BASH_REMATCH[1]} ;; esac
done <"$file"
[[ $uid =~ ^[0-9.]+$ ]] || { echo "$file names no order" >&2; exit 1; }
[[ -z $status || $status =~ ^-?[0-9]+$ ]] || { echo "bad status $status" >&2; exit 1; }
item="    (0020,000d) UI [$uid]"$'\n'${status:+"    (f215,1002) IS [$status]"$'\n'}
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
for f in "$DATA_REPOSITORY/$uid"/*; do
  [ -f "$f" ] || continue
  dcmdump -q -Un +L +E "$f" >"$tmp/dump" 2>/dev/null || { echo "skipped $f: no DICOM file" >&2; continue; }
  # a former (f215,0010) and (f215,1044) go; an implicit VR file is written explicit, to keep the private VRs
  { awk '/^\(f215,(0010|1044)\) /{ skip = $1 == "(f215,1044)"; next } skip && /^ /{ next }
      skip && /^\(fffe,e0dd\) /{ skip = 0; next } { skip = 0; print }' "$tmp/dump"
    printf '(f215,0010) LO [MELLEVEX]\n(f215,1044) SQ\n  (fffe,e000) na\n%s  (fffe,e00d) na\n(fffe,e0dd) na\n' "$item"; } >"$tmp/new"
  xfer=(); ! grep -q '^(0002,0010) UI \[1\.2\.840\.10008\.1\.2\]' "$tmp/new" || xfer=(+te)
  dump2dcm -q +l $(( $(stat -c %s "$f") * 4 + 4096 )) "${xfer[@]}" "$tmp/new" "$tmp/new.dcm"
  dcmdump -q +p +P 0020,000d "$tmp/new.dcm" | grep -qF "(f215,1044).(0020,000d) UI [$uid]" || { echo "cannot write $f" >&2; exit 1; }
  mv "$tmp/new.dcm" "$f"
done
[ -z "$status" ] || mariadb -u"$DB_USER" -p"$DB_PASSWORD" "$DB_NAME" -N -e "UPDATE $STUDYTBL SET MAINST=$status WHERE STYIUID='$uid'"
