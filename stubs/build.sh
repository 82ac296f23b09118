#!/usr/bin/env bash
# Builds the stand-ins into the folder given (the build passes target/stubs):
# the native proxy stand-in libcproxy.so and the service stand-in's certificate and trust store.
set -euo pipefail
out=${1:?output folder}
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
bash "$here/cproxy/build.sh" "$out"
bash "$here/service/make-cert.sh" "$out"
