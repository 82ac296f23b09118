#!/usr/bin/env bash
# Builds the cproxy stand-in (cproxy.c beside this file) into OUTDIR/libcproxy.so:
#   bash stubs/cproxy/build.sh OUTDIR
# JNI headers come from $JAVA_HOME/include, else from the JDK that holds the javac on PATH.
# Works on x86_64 and arm64 Linux (uses include/linux). Set CC to use another compiler than gcc.
set -euo pipefail
out=${1:?usage: build.sh OUTDIR}
here=$(cd "$(dirname "$0")" && pwd)
src=$here/cproxy.c
so=$out/libcproxy.so
mkdir -p "$out"

if [ -f "$so" ] && [ "$so" -nt "$src" ] && [ "$so" -nt "$here/build.sh" ]; then
    echo "cproxy stand-in: $so is up to date"
    exit 0
fi

jdk=""
for cand in "${JAVA_HOME:-}" \
            "$(command -v javac >/dev/null 2>&1 && dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"; do
    if [ -n "$cand" ] && [ -f "$cand/include/jni.h" ]; then jdk=$cand; break; fi
done
if [ -z "$jdk" ]; then
    echo "cproxy stand-in: no jni.h found; set JAVA_HOME to a JDK or put javac on PATH" >&2
    exit 1
fi

"${CC:-gcc}" -shared -fPIC -pthread -O2 -Wall \
    -I"$jdk/include" -I"$jdk/include/linux" -o "$so.tmp" "$src"
mv -f "$so.tmp" "$so"
echo "cproxy stand-in: built $so"
