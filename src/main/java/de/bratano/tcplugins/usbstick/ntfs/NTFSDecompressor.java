package de.bratano.tcplugins.usbstick.ntfs;

import de.bratano.tcplugins.usbstick.DbgLog;

public class NTFSDecompressor {
    
    private int clusterSize;
    private int encPos;
    private int decPos;
    private byte[] encBuf;
    private byte[] decBuf;

    static class Split {
        int maxDecPos;
        int lmask;
        int dshift;
        
        Split(int maxDecPos, int lmask, int dshift) {
            this.maxDecPos = maxDecPos;
            this.lmask = lmask;
            this.dshift = dshift;
        }
    }

    private static Split[] splitTable;
    
    static {
        calcSplitTable();
    }

    public NTFSDecompressor(byte[] decBuf, byte[] encBuf, int clusterSize) {
        this.encBuf = encBuf;
        this.decBuf = decBuf;
        this.clusterSize = clusterSize;
        this.encPos = 0;
        this.decPos = 0;
    }
    
    public void decompress() {
        // decompress a compression unit
        while (decPos < decBuf.length) {
           DbgLog.i("", "decPos="+Integer.toHexString(decPos));
           if (encPos + 2 > encBuf.length) {
               break;
           }
           int boundary = (readWord() & 0xFFF);
           if (boundary == clusterSize-1) {
               store(clusterSize);
           } else {
               decode(clusterSize);
           }
        }
    }

    private int readWord() {
        int b1 = encBuf[encPos];
        int b2 = encBuf[encPos+1];
        encPos += 2;
        return (b1 & 0xFF) | (b2 & 0xFF) << 8;
    }

    private void store(int size) {
        int n = Math.min(size, Math.min(encBuf.length - encPos, decBuf.length - decPos));
        if (n <= 0) {
            decPos = decBuf.length;
            return;
        }
        System.arraycopy(encBuf, encPos, decBuf, decPos, n);
        decPos += n;
        encPos += n;
    }
    
    private void decode(int size) {
        int blockStart = decPos;
        int blockEnd = decPos + size - 1;
        while (decPos < blockEnd) {
            if (encPos >= encBuf.length || decPos >= decBuf.length) {
                decPos = decBuf.length;
                return;
            }
            int flagsByte = (encBuf[encPos] & 0xFF); encPos += 1;
            if (decPos == 0xFFF0)
                DbgLog.i("", "decPos="+decPos);
            for (int bitMask=1; bitMask<0x100; bitMask <<= 1) {
                if ((flagsByte & bitMask) == 0) {
                    if (encPos >= encBuf.length || decPos >= decBuf.length) {
                        decPos = decBuf.length;
                        return;
                    }
                    decBuf[decPos] = encBuf[encPos]; decPos += 1; encPos += 1;
                    if (decPos > blockEnd)
                        break;
                } else {
                    Split split = getSplit(decPos-blockStart);
                    if (split == null || encPos + 2 > encBuf.length || decPos >= decBuf.length) {
                        decPos = decBuf.length;
                        return;
                    }
                    int b1 = encBuf[encPos];
                    int b2 = encBuf[encPos+1];
                    encPos += 2;
                    int composite = (b1 & 0xFF) | (b2 & 0xFF) <<   8;
                    int displ = -((composite >> split.dshift) + 1);
                    int length = (composite & split.lmask) + 3;
                    
                    int copyStart = decPos + displ;
                    if (copyStart < blockStart) {
                        decPos = decBuf.length;
                        return;
                    }
                    length = Math.min(length, decBuf.length - decPos);
                    for (int i=0; i<length; i++) {
                        decBuf[decPos + i] = decBuf[copyStart + i];
                    }
                    decPos += length;
                    if (decPos > blockEnd)
                        break;
                }
            }
        }
    }
    
    private static void calcSplitTable() {

        splitTable = new Split[9];

        int  index = 0;
        int  lmask = 0xfff;
        int  dshift= 12;

        for (int i=16; i<0x1001; i<<=1) {
            splitTable[index] = new Split(i, lmask, dshift); index++;
            System.out.println(Integer.toHexString(i)+", lmask="+Integer.toHexString(lmask)+" dshift="+Integer.toHexString(dshift));
            lmask = lmask >> 1;
            dshift -= 1;
        }

    }

    private Split getSplit(int decPos) {
        for (Split split : splitTable) {
            if (decPos <= split.maxDecPos) {
                return split;
            }
        }
        return null;
    }

}
