#!/usr/bin/env bash
# Package step: the game checks the MIDlet-Jar-Size property against resources /mp1.png, /mp2.png and /mp3.png
# (the size, big-endian, each byte XORed with 0x64, 0x65, 0x66). Writes them and the manifest attribute into the
# built jar until the size no longer changes, then writes the JAD beside the jar.
set -e
jar_file=$1
work=$(dirname "$jar_file")/jarsize
mkdir -p "$work"
size=0
for round in 1 2 3 4 5 6; do
    new=$(stat -c %s "$jar_file")
    [ "$new" = "$size" ] && break
    size=$new
    for k in 1:100 2:101 3:102; do
        i=${k%%:*} key=${k#*:}
        printf "$(printf '\\%03o\\%03o\\%03o\\%03o' $(( (size >> 24 & 255) ^ key )) $(( (size >> 16 & 255) ^ key )) \
            $(( (size >> 8 & 255) ^ key )) $(( (size & 255) ^ key )))" > "$work/mp$i.png"
    done
    printf 'MIDlet-Jar-Size: %s\n' "$size" > "$work/manifest.add"
    (cd "$work" && jar u0fm "../$(basename "$jar_file")" manifest.add mp1.png mp2.png mp3.png 2>/dev/null)
done
unzip -p "$jar_file" META-INF/MANIFEST.MF | grep '^MIDlet\|^MicroEdition' | tr -d '\r' > "${jar_file%.jar}.jad"
printf 'MIDlet-Jar-URL: %s\n' "$(basename "$jar_file")" >> "${jar_file%.jar}.jad"
