#!/bin/sh
# Makes src/test/resources/images/exfat.img.gz (run as root from the project root): 8 MB exFAT,
# label "Stick Ex", files written by exfat-fuse; frag.bin is fragmented by gap.bin, deleted.
set -e
img=$(mktemp) mnt=$(mktemp -d)
truncate -s 8M "$img"
mkfs.exfat -L "Stick Ex" "$img" >/dev/null
dev=$(losetup -f --show "$img")
mount.exfat-fuse "$dev" "$mnt"
head -c 6000000 /dev/zero >"$mnt/fill.bin"
d="$mnt/Ordner Überlänge"
mkdir "$d"
printf 'Grüße aus exFAT' >"$d/Eine Datei mit einem langen Namen – ÄÖÜ €.txt"
seq 1 5000 >"$mnt/contig.txt"
for i in 1 2 3 4 5 6; do
  head -c 4096 /dev/zero | tr '\0' "$i" >>"$mnt/frag.bin"; sync
  head -c 4096 /dev/zero >>"$mnt/gap.bin"; sync
done
rm "$mnt/gap.bin"
TZ=UTC touch -d "2021-06-15 12:34:56" "$d/"*.txt
umount "$mnt"
losetup -d "$dev"
gzip -9 <"$img" >src/test/resources/images/exfat.img.gz
rm -r "$img" "$mnt"
