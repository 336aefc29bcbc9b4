#!/bin/sh
# generate-sources: unpack the AARs that Maven copied, put their classes beside the app's (the
# app bundles them, as an Android build would) and make R and the packaged resources with aapt.
# Usage: scripts/resources.sh <target dir> <framework-res.apk>
set -e
target=$1
framework=$2
mkdir -p "$target/classes" "$target/generated-sources/r" src/main/assets
for a in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
	[ -f "$a" ] || continue
	d=${a%.aar}
	[ -d "$d" ] || (mkdir -p "$d" && cd "$d" && jar xf "$a")
done
res="-S src/main/res"
packages="com.brabelor"
for d in "$target"/aar/*/; do
	[ -f "$d/classes.jar" ] && (cd "$target/classes" && jar xf "$d/classes.jar")
	[ -d "$d/res" ] && res="$res -S $d/res"
	p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
	[ -n "$p" ] && packages="$packages${packages:+:}$p"
done
rm -rf "$target/classes/META-INF"
aapt package -f -m --auto-add-overlay ${packages:+--extra-packages $packages} \
	-J "$target/generated-sources/r" -M src/main/AndroidManifest.xml $res -A src/main/assets \
	-I "$framework" -F "$target/resources.ap_"
