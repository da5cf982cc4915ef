#!/bin/sh
# Makes the FAT test images with mkfs.fat and mtools: fat12 (floppy), fat16 (MBR partition at
# 1 MiB, 16 root entries), fat32 (40 MB, 512-byte clusters). Run from src/test/images.
set -e
export TZ=UTC MTOOLS_SKIP_CHECK=1
out=../resources/images; t=$(mktemp -d); cd "$t"
f() { head -c "$2" /dev/urandom | base64 > "$1"; touch -d "$3" "$1"; }
f long.txt 3000 "2021-05-06 07:08:10"; f README.TXT 100 "2019-12-31 23:59:58"
: > empty.txt; touch -d "2020-02-29 12:00:00" empty.txt
f big.bin 115000 "2022-01-01 00:00:00"; f part 1500 "2022-01-01 00:00:00"
mkfs.fat -C -F 12 -n FLOPPY12 fat12.img 1440 >/dev/null
i="-i fat12.img"
mcopy -m $i long.txt "::Long File Name.txt"; mcopy -m $i README.TXT empty.txt ::
mmd $i "::Sub Dir" ::EMPTY; mcopy -m $i part "::Sub Dir/inner.txt"
mcopy -m $i part ::a.bin; mcopy -m $i part ::gap.bin; mcopy -m $i part ::b.bin; mdel $i ::gap.bin
mcopy -m $i big.bin ::frag.bin
truncate -s 5M fat16.img; echo '2048,,6' | sfdisk -q fat16.img
mkfs.fat -F 16 -s 1 -r 16 -n FAT16VOL --offset 2048 fat16.img >/dev/null
mcopy -m -i fat16.img@@1M long.txt ::Note.txt
mkfs.fat -C -F 32 -s 1 -n FAT32VOL fat32.img 40960 >/dev/null
mmd -i fat32.img ::Dir32; mcopy -m -i fat32.img long.txt ::Dir32/Note.txt
for n in 12 16 32; do gzip -9n < fat$n.img > "$OLDPWD/$out/fat$n.img.gz"; done
rm -r "$t"
