#!/bin/sh
# Builds the native host stand-in against the running JDK: build.sh [JAVA_HOME]
set -e
jdk=${1:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
cd "$(dirname "$0")"
gcc -O2 -o host host.c -I"$jdk/include" -I"$jdk/include/linux" -L"$jdk/lib/server" -ljvm -Wl,-rpath,"$jdk/lib/server"
