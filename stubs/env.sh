# Sourced (not run) by the stubs: completes a device's environment as mellevex.imsession.IMEnvBase does. Each
# NAME=value line of the defaults file device.env whose NAME is not set yet is exported with its ${OTHER}
# references expanded (a reference names a variable set before the line); variables already set win.
# DEVICE_HOME defaults to the working directory, MELLEVEX_HOME to the folder above stubs/.
_mellevex_env() {
  local root line name v out rest n
  root=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
  export DEVICE_HOME="${DEVICE_HOME:-$PWD}" MELLEVEX_HOME="${MELLEVEX_HOME:-$root}"
  while IFS= read -r line || [ -n "$line" ]; do
    [[ $line =~ ^[[:space:]]*([A-Za-z_][A-Za-z0-9_]*)=(.*)$ ]] || continue
    name=${BASH_REMATCH[1]} v=${BASH_REMATCH[2]%$'\r'} out=
    [ -n "${!name+x}" ] && { export "$name"; continue; }
    while [[ $v == *'${'*'}'* ]]; do
      rest=${v#*'${'} n=${rest%%\}*}
      out+=${v%%'${'*}${!n-}
      v=${rest#*\}}
    done
    export "$name=$out$v"
  done <"$root/001_mellevex/src/main/resources/mellevex/imsession/device.env"
}
_mellevex_env
unset -f _mellevex_env
