#!/bin/sh
# Makes the stick-access test images (run as root from this folder):
# usb-fat: FAT12 without a partition table; usb-mbr: MBR with FAT partitions ONE and TWO;
# usb-gpt: GPT with one FAT16 partition GPTVOL.
set -e
O=../resources/images
T=$(mktemp -d)
python3 -c "
import zlib,struct
def c(t,d):return struct.pack('>I',len(d))+t+d+struct.pack('>I',zlib.crc32(t+d))
raw=b''.join(b'\0'+bytes(v for x in range(256) for v in(x,y,128))for y in range(160))
open('$T/pic.png','wb').write(b'\x89PNG\r\n\x1a\n'+c(b'IHDR',struct.pack('>IIBBBBB',256,160,8,2,0,0,0))+c(b'IDAT',zlib.compress(raw))+c(b'IEND',b''))"
echo hello stick > $T/hello.txt
echo inner > $T/inner.txt
export MTOOLS_SKIP_CHECK=1
# usb-fat
dd if=/dev/zero of=$T/usb-fat.img bs=1k count=2048 2>/dev/null
mkfs.fat -F 12 -n STICK $T/usb-fat.img >/dev/null
mcopy -i $T/usb-fat.img $T/hello.txt $T/pic.png ::/
mmd -i $T/usb-fat.img ::/dir
mcopy -i $T/usb-fat.img $T/inner.txt ::/dir/
# usb-mbr
dd if=/dev/zero of=$T/usb-mbr.img bs=1k count=4096 2>/dev/null
printf '2048,3072,06\n5120,3072,0e\n' | sfdisk -q $T/usb-mbr.img
mkfs.fat -F 12 -n ONE --offset=2048 $T/usb-mbr.img 1536 >/dev/null
mkfs.fat -F 12 -n TWO --offset=5120 $T/usb-mbr.img 1536 >/dev/null
mcopy -i $T/usb-mbr.img@@1048576 $T/hello.txt ::/one.txt
mcopy -i $T/usb-mbr.img@@2621440 $T/inner.txt ::/two.txt
# usb-gpt
dd if=/dev/zero of=$T/usb-gpt.img bs=1k count=8192 2>/dev/null
printf 'label: gpt\n2048,12288,EBD0A0A2-B9E5-4433-87C0-68B6B72699C7\n' | sfdisk -q $T/usb-gpt.img
mkfs.fat -F 16 -s 1 -n GPTVOL --offset=2048 $T/usb-gpt.img 6144 >/dev/null
mcopy -i $T/usb-gpt.img@@1048576 $T/hello.txt ::/
for i in usb-fat usb-mbr usb-gpt; do gzip -9n < $T/$i.img > $O/$i.img.gz; done
rm -r $T
