#!/bin/sh
# Stand-in for the native baresip-based SIP engine libtelefonia_sip (can't be had here):
# builds the stand-in library libtelefonia_sip.so into $1 (default /work/main/target/native).
set -e
OUT=${1:-/work/main/target/native}
[ -n "$JAVA_HOME" ] || JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p "$OUT"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$OUT/libtelefonia_sip.so" "$(dirname "$0")/telefonia_sip.c" -lpthread
