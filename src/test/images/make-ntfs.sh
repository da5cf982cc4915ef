#!/bin/sh
# Makes src/test/resources/images/ntfs.img.gz and ntfs512.img.gz (run as root from the project root).
# Contents the test regenerates: seq(n) = `seq 1 n`, lcg(n) = bytes of x=x*1103515245+12345
# mod 2^31 (x0=1), byte (x>>16)&255.
set -e
IMG=/tmp/ntfs.img; MNT=/tmp/ntfs.mnt
lcg() { python3 -c "import sys
x=1;b=bytearray()
for i in range($1): x=(x*1103515245+12345)%2**31; b.append((x>>16)&255)
sys.stdout.buffer.write(b)"; }
rm -f $IMG; truncate -s 8M $IMG
mkntfs -F -Q -q -c 1024 -L NTFSTEST $IMG
mkdir -p $MNT; LOOP=$(losetup -f --show $IMG)
ntfs-3g -o compression $LOOP $MNT
printf 'Hello NTFS\n' > $MNT/hello.txt
touch -d '2020-01-02 03:04:05 UTC' $MNT/hello.txt
seq 1 30000 > $MNT/seq.txt
echo dos > "$MNT/Long name.txt"
setfattr -h -v LONGNA~1.TXT -n system.ntfs_dos_name "$MNT/Long name.txt"
mkdir $MNT/comp $MNT/many $MNT/fill
setfattr -h -v 0x00000800 -n system.ntfs_attrib_be $MNT/comp
{ seq 1 10000; lcg 20000; head -c 40000 /dev/zero; seq 1 10000; } > $MNT/comp/mix.txt
for i in $(seq 1 150); do echo $i > "$MNT/many/a rather long file name number $i.txt"; done
# fill the data zone so that the MFT grows in fragments (frag.bin lies in one), then free it
i=0; while head -c 16384 /dev/zero 2>/dev/null > $MNT/fill/$i; do i=$((i+1)); done
rm -f $MNT/fill/*
lcg 81920 > /tmp/frag
for k in $(seq 0 19); do
  dd if=/tmp/frag of=$MNT/frag.bin bs=4096 skip=$k seek=$k count=1 conv=notrunc status=none
  head -c 3000 /dev/zero > $MNT/fill/$k
done
truncate -s 70000 $MNT/sparse.bin; echo end >> $MNT/sparse.bin
umount $MNT; losetup -d $LOOP
gzip -9 -c $IMG > src/test/resources/images/ntfs.img.gz
# ntfs512.img.gz: 512-byte clusters, a resident file over two clusters
rm -f $IMG; truncate -s 2M $IMG
mkntfs -F -Q -q -c 512 $IMG
LOOP=$(losetup -f --show $IMG); ntfs-3g $LOOP $MNT
seq 1 170 > $MNT/resident.txt
umount $MNT; losetup -d $LOOP
gzip -9 -c $IMG > src/test/resources/images/ntfs512.img.gz
