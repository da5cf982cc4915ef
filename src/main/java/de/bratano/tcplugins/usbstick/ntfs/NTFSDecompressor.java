/*
 * Expands one compressed NTFS unit from encBuf into decBuf. The input is a series of chunks, each
 * expanding to at most 4096 bytes. decompress reads each chunk header and either copies the chunk
 * as stored or hands it to decode. decode reads groups of eight tokens; each is a literal byte or
 * a two-byte back-reference to bytes already produced in the same chunk. The shared splitTable
 * sets how a back-reference word divides into displacement and length bits, depending on how far
 * into the chunk the output is.
 */
package de.bratano.tcplugins.usbstick.ntfs;

import de.bratano.tcplugins.usbstick.DbgLog;

import java.util.Arrays;

public class NTFSDecompressor {
    
    private static final int CHUNK_SIZE = 4096;
    private int clusterSize;
    private int encPos;
    private int decPos;
    private byte[] encBuf;
    private byte[] decBuf;

    /**
     * One row of splitTable: up to maxDecPos bytes into a chunk, the bits under lmask give the
     * length and the bits from dshift up give the displacement.
     */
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
        // decompress a compression unit: chunks of 4096 bytes, each behind a 16-bit header
        // (bits 0-11: stored size - 3, bit 15: compressed; 0 ends the unit)
        while (decPos < decBuf.length) {
           DbgLog.i("", "decPos="+Integer.toHexString(decPos));
           if (encPos + 2 > encBuf.length) {
               break;
           }
           int header = readWord();
           if (header == 0) {
               break;
           }
           // The header comes before the chunk data, so encPos plus the low 12 bits plus 1 is the
           // chunk end. Both ends are clamped to the buffers.
           int chunkEnd = Math.min(encPos + (header & 0xFFF) + 1, encBuf.length);
           int blockEnd = Math.min(decPos + CHUNK_SIZE, decBuf.length);
           if ((header & 0x8000) == 0) {
               store(CHUNK_SIZE);
           } else {
               decode(blockEnd, chunkEnd);
           }
           // Pads a chunk that produced fewer than 4096 bytes with zeros up to its block end.
           Arrays.fill(decBuf, decPos, blockEnd, (byte)0);
           decPos = blockEnd;
           encPos = chunkEnd;
        }
        // Output past the last chunk, or after a 0 header, is zeroed.
        Arrays.fill(decBuf, decPos, decBuf.length, (byte)0);
    }

    private int readWord() {
        int b1 = encBuf[encPos];
        int b2 = encBuf[encPos+1];
        encPos += 2;
        // Little-endian 16-bit word.
        return (b1 & 0xFF) | (b2 & 0xFF) << 8;
    }

    private void store(int size) {
        // Copies as much as both buffers allow. When nothing is left, it moves decPos to the end,
        // which ends decompress.
        int n = Math.min(size, Math.min(encBuf.length - encPos, decBuf.length - decPos));
        if (n <= 0) {
            decPos = decBuf.length;
            return;
        }
        System.arraycopy(encBuf, encPos, decBuf, decPos, n);
        decPos += n;
        encPos += n;
    }
    
    private void decode(int blockEnd, int chunkEnd) {
        int blockStart = decPos;
        while (decPos < blockEnd && encPos < chunkEnd) {
            // Each bit of the flags byte, lowest first, says whether the next token is a literal
            // (0) or a back-reference (1).
            int flagsByte = (encBuf[encPos] & 0xFF); encPos += 1;
            for (int bitMask=1; bitMask<0x100 && decPos < blockEnd && encPos < chunkEnd; bitMask <<= 1) {
                if ((flagsByte & bitMask) == 0) {
                    decBuf[decPos] = encBuf[encPos]; decPos += 1; encPos += 1;
                } else {
                    // Example: 20 bytes into the chunk picks the row with maxDecPos 32, lmask
                    // 0x7ff and dshift 11. The word 0x1805 then gives displacement -((0x1805 >>
                    // 11) + 1) = -4 and length (0x1805 & 0x7ff) + 3 = 8.
                    Split split = getSplit(decPos-blockStart);
                    if (split == null || encPos + 2 > chunkEnd) {
                        return;
                    }
                    int b1 = encBuf[encPos];
                    int b2 = encBuf[encPos+1];
                    encPos += 2;
                    int composite = (b1 & 0xFF) | (b2 & 0xFF) <<   8;
                    int displ = -((composite >> split.dshift) + 1);
                    int length = (composite & split.lmask) + 3;
                    
                    int copyStart = decPos + displ;
                    // A reference before the chunk start stops decoding this chunk, and decompress
                    // zero-fills the remainder.
                    if (copyStart < blockStart) {
                        return;
                    }
                    length = Math.min(length, blockEnd - decPos);
                    // Copies byte by byte so that an overlapping reference repeats bytes:
                    // displacement -1 with length 5 writes the previous byte five times.
                    for (int i=0; i<length; i++) {
                        decBuf[decPos + i] = decBuf[copyStart + i];
                    }
                    decPos += length;
                }
            }
        }
    }
    
    /**
     * Builds 9 rows for positions up to 16, 32, ..., 4096. Each doubling moves one bit from length
     * to displacement, going from lmask 0xfff and dshift 12 down to lmask 0xf and dshift 4.
     */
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

    /**
     * Returns the first row whose maxDecPos is at least the position, or null when the position is
     * past 4096.
     */
    private Split getSplit(int decPos) {
        for (Split split : splitTable) {
            if (decPos <= split.maxDecPos) {
                return split;
            }
        }
        return null;
    }

}
