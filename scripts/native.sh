#!/bin/sh
# compile: builds each src/main/jni/<name>/ into <out>/lib<name>.so with gcc for this machine;
# MomlEngine loads them through -Djava.library.path=<out>.
# Usage: scripts/native.sh <out dir> <java home>
set -e
out=$1
jdk=$2
mkdir -p "$out"
for d in src/main/jni/*/; do
	[ -d "$d" ] || continue
	name=$(basename "$d")
	extra=""
	[ -f "$d/libs" ] && extra=$(cat "$d/libs")
	gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" $(cat "$d/cflags" 2>/dev/null) \
		-o "$out/lib$name.so" "$d"*.c $extra
done
