/*
 * Reads and writes FAT12, FAT16 and FAT32 allocation-table entries through sector caches over a
 * MassStorageLunReader. Reads go through an LRU cache that is bounded by byte count. Writes change
 * sector arrays that are held in a write map until commitFATChanges writes them to every FAT copy,
 * or rollbackFATChanges discards them. Callers see -1 for end-of-chain and -2 for the bad-cluster
 * marker, whatever the FAT type; writeFATEntry maps these two values back. A low-water mark of
 * allocated clusters lets the free-cluster search skip the start of the table.
 */
package de.bratano.tcplugins.usbstick.fat;

import android.util.LruCache;

import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.usbdriver.MassStorageLunReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FATManager {

	private static final String TAG = "TCUSBPLUGIN.FATManager";
	/**
	 * The limit is counted in bytes because of sizeOf. With 512-byte sectors, 1 MiB holds 2048
	 * sectors.
	 */
	private static final int SECTOR_CACHE_SIZE = 1024*1024;
	
	
	private MassStorageLunReader mslr;
	private LruCache<Long, byte[]> sectorCache;
	/**
	 * Holds dirty sectors. An array here is the same object that readCachedSector returned, so
	 * edits are visible to reads before they are committed.
	 */
	private Map<Long, byte[]> sectorWriteCache;
	
	private DiskDriver.FSTYPE fat;
	
	private long StartBPB;
	private long BytesPerSec;
	private long RsvdSecCnt;
	private long NumFATs;
	private long FATSz;
	private long CountofClusters;
	/**
	 * Clusters up to this number are taken to be in use, and the free search begins one past it.
	 * Freeing a cluster lowers it.
	 */
	private long fullyAllocatedClusters;
	/**
	 * The lowest end-of-chain value for the FAT type. The value eof-1 is the bad-cluster marker.
	 */
	private long eof;
	
	
	public FATManager(MassStorageLunReader mslr, DiskDriver.FSTYPE fat, long startBPB, long bytesPerSec, 
			long rsvdSecCnt, long numFATs, long fATSz, long countofClusters) {
		this.mslr = mslr;
		this.sectorCache = new LruCache<Long, byte[]>(SECTOR_CACHE_SIZE) {
			protected int sizeOf(Long key, byte[] val) { return val.length; }
		};
		this.sectorWriteCache = new HashMap<Long, byte[]>();
		
		this.fat = fat;
		
		this.StartBPB = startBPB;
		this.BytesPerSec = bytesPerSec;
		this.RsvdSecCnt = rsvdSecCnt;
		this.NumFATs = numFATs;
		this.FATSz = fATSz;
		this.CountofClusters = countofClusters;

		this.fullyAllocatedClusters = 1;
		
		switch (fat) {
		case FAT12:
			this.eof = 0xFF8;
			break;
		case FAT16:
			this.eof = 0xFFF8;
			break;
		case FAT32:
			this.eof = 0xFFFFFF8L;
			break;
		default:
			throw new DiskDriver.RawDiskError("invalid FAT Type: "+fat);
		}
		
	}

	
	/**
	 * Valid clusters run from 0 to CountofClusters+1, since data clusters are numbered from 2. The
	 * FAT sector is counted from the partition start plus the reserved sectors.
	 */
	public long readFATEntry(long cluster) {
		long FATOffset;
		long ThisFATSecNum;
		long ThisFATEntOffset;
		long NextCluster;
		
		if (cluster < 0 || cluster > CountofClusters+1) {
			throw new DiskDriver.RawDiskError("invalid cluster: "+cluster);
		}
		
		switch (fat) {
		case FAT12:
			// FAT12 entries take 1.5 bytes each. For cluster 5, the offset is 7 and the 16-bit
			// word from bytes 7 and 8 is shifted right by 4 because 5 is odd. For cluster 4, the
			// offset is 6 and the low 12 bits are kept. If the offset is the last byte of a
			// sector, the entry spans two sectors, so a two-byte buffer is built from that byte
			// and the first byte of the next sector.
			FATOffset = cluster + (cluster/2);
			ThisFATSecNum = RsvdSecCnt + (FATOffset / BytesPerSec);
			ThisFATEntOffset = FATOffset - ((FATOffset / BytesPerSec)*BytesPerSec);
			byte[] data2;
			byte[] sector = readCachedSector(StartBPB+ThisFATSecNum);
			if (ThisFATEntOffset == BytesPerSec-1) {
				data2 = new byte[2];
				data2[0] = sector[(int)ThisFATEntOffset];
				data2[1] = readCachedSector(ThisFATSecNum+StartBPB+1)[0];
				sector = data2;
				ThisFATEntOffset = 0;
			}
			NextCluster = getUWord(sector, ThisFATEntOffset);
			if ((cluster & 0x1L) == 1) {
				NextCluster = NextCluster >> 4;
			} else {
				NextCluster = NextCluster & 0x0fff;
			}
			break;
		case FAT16:
			FATOffset = cluster * 2;
			ThisFATSecNum = RsvdSecCnt + (FATOffset / BytesPerSec);
			ThisFATEntOffset = FATOffset - ((FATOffset / BytesPerSec)*BytesPerSec);
			NextCluster = getUWord(readCachedSector(StartBPB+ThisFATSecNum), ThisFATEntOffset);
			break;
		case FAT32:
			FATOffset = cluster * 4;
			ThisFATSecNum = RsvdSecCnt + (FATOffset / BytesPerSec);
			ThisFATEntOffset = FATOffset - ((FATOffset / BytesPerSec)*BytesPerSec);
			// The top 4 bits of a FAT32 entry are reserved and are masked off.
			NextCluster = getUInt(readCachedSector(StartBPB+ThisFATSecNum), ThisFATEntOffset) & 0x0fffffff;
			break;			
		default:
			throw new DiskDriver.RawDiskError("invalid FAT Type: "+fat);
		}
		// For example, in FAT16, 0xFFFF returns -1 and 0xFFF7 returns -2.
		if (NextCluster >= eof) {
			return -1;
		}
		if (NextCluster == eof-1) {
			return -2;
		}
		return NextCluster;
	}

	/**
	 * Only the cached sector is changed; nothing reaches the disk until commitFATChanges.
	 */
	public void writeFATEntry(long cluster, long value) {
		long FATOffset;
		long ThisFATSecNum;
		long ThisFATEntOffset;
		byte[] sector;
		byte[] data;
		long tmp;

		if (cluster < 0 || cluster > CountofClusters+1) {
			throw new DiskDriver.RawDiskError("invalid cluster: "+cluster);
		}

		if (value==-1) {
			value = eof;
		} else if (value==-2) {
			value = eof-1;
		}
		
		switch (fat) {
		case FAT12:
			FATOffset = cluster + (cluster/2);
			ThisFATSecNum = RsvdSecCnt + (FATOffset / BytesPerSec);
			ThisFATEntOffset = FATOffset - ((FATOffset / BytesPerSec) * BytesPerSec);
			sector = readWriteCachedSector(StartBPB+ThisFATSecNum);
			// The entry is split between the last byte of this sector and the first byte of the
			// next. Both sectors enter the write map.
			if (ThisFATEntOffset == BytesPerSec-1) {
				if ((cluster & 0x1L) == 1) {
					// If cluster number is odd(!)
					// store least-sig 4 bits of 12 bit value into the upper 4
					// bits of this byte
					tmp = (value<<4);
					sector[(int)ThisFATEntOffset] = (byte) (tmp&0x00f0 | (sector[(int)ThisFATEntOffset]&0x000f));
					// store remaining 8 bits of 12 bit value into the next byte
					sector = readWriteCachedSector(ThisFATSecNum+StartBPB+1);
					sector[0] = (byte) ((tmp>>8)&0x00ff);
				} else {
					// if cluster number is even
					// store least-sig byte of 12 bit value into this byte
					sector[(int)ThisFATEntOffset] = (byte) (value&0x00ff);
					// store most-sig nibble of 12 bit value into the lower four
					// bits of the next highest byte
					sector = readWriteCachedSector(ThisFATSecNum+StartBPB+1);
					sector[0] = (byte) ((value>> 8)&0x000f | (sector[0]&0x00f0));
				}
			} else {
				if ((cluster & 0x1L) == 1) {
					// If cluster number is odd(!)
					// store least-sig 4 bits of 12 bit value into the upper 4
					// bits of this byte
					tmp = (value<<4);
					sector[(int)ThisFATEntOffset] = (byte) (tmp&0x00f0 | (sector[(int)ThisFATEntOffset]&0x000f));
					// store remaining 8 bits of 12 bit value into the next byte
					sector[(int)ThisFATEntOffset+1] = (byte) ((tmp>>8)&0x00ff);
				} else {
					// if cluster number is even
					// store least-sig byte of 12 bit value into this byte
					sector[(int)ThisFATEntOffset] = (byte) (value&0x00ff);
					// store most-sig nibble of 12 bit value into the lower four
					// bits of the next highest byte
					sector[(int)ThisFATEntOffset+1] = (byte) ((value>> 8)&0x000f | (sector[(int)ThisFATEntOffset+1]&0x00f0));
				}
			}
			break;
		case FAT16:
			FATOffset = cluster * 2;
			ThisFATSecNum = RsvdSecCnt + (FATOffset / BytesPerSec);
			ThisFATEntOffset = FATOffset - ((FATOffset / BytesPerSec)*BytesPerSec);
			data = readWriteCachedSector(StartBPB+ThisFATSecNum);
			data[(int)ThisFATEntOffset] = (byte) (value&0x00ff);
			data[(int)ThisFATEntOffset+1] = (byte) ((value>>8)&0x00ff);
			break;
		case FAT32:
			FATOffset = cluster * 4;
			ThisFATSecNum = RsvdSecCnt + (FATOffset / BytesPerSec);
			ThisFATEntOffset = FATOffset - ((FATOffset / BytesPerSec)*BytesPerSec);
			data = readWriteCachedSector(StartBPB+ThisFATSecNum);
			data[(int)ThisFATEntOffset] = (byte) (value&0xff);
			data[(int)ThisFATEntOffset+1] = (byte) ((value>>8)&0xff);
			data[(int)ThisFATEntOffset+2] = (byte) ((value>>16)&0xff);
			// The reserved top 4 bits of the existing byte are preserved.
			data[(int)ThisFATEntOffset+3] = (byte) (data[(int)ThisFATEntOffset+3]&0xf0 | (value>>24)&0x0f);
			break;
		default:
			throw new DiskDriver.RawDiskError("invalid FAT Type: "+fat);
		}
		
		// Lowers the mark so the freed cluster can be found again. For example, freeing cluster 10
		// when the mark is 50 sets the mark to 9, so the next search starts at 10.
		if (value == 0) {
			fullyAllocatedClusters = Math.min(fullyAllocatedClusters, cluster-1);
		}
	}

	
	/**
	 * Each dirty sector is written once for each FAT copy, offset by i*FATSz sectors. With 2 FATs
	 * of 100 sectors, sector s is written at s and at s+100. The edited arrays stay in the LRU
	 * cache after the write map is cleared.
	 */
	public void commitFATChanges() {
		List<Long> sortedKeys = new ArrayList<Long>(sectorWriteCache.keySet());
		Collections.sort(sortedKeys);
		
		for (int i=0; i<NumFATs; i++) {
			long offset = i*FATSz;
			for (long sector : sortedKeys) {
				byte[] data = sectorWriteCache.get(sector);
				mslr.write(sector+offset, 1, data);
			}
		}
		sectorWriteCache.clear();
	}


	/**
	 * Evicting everything drops the edited arrays as well. Resetting the mark to 1 makes the next
	 * search start at cluster 2.
	 */
	public void rollbackFATChanges() {
		fullyAllocatedClusters = 1;
		sectorWriteCache.clear();
		sectorCache.evictAll();
	}

	
	/**
	 * The mark is set just below the cluster it returns. The caller must give that cluster a
	 * nonzero entry before calling again, as mkdir does with -1, or the same cluster comes back.
	 */
	public long findNextFreeCluster() {
		long cluster = findNextFreeCluster(fullyAllocatedClusters+1);
		if (cluster >= 2) {
			fullyAllocatedClusters = cluster-1;
		}
		return cluster;
	}
	
	/**
	 * The search also stops at eof-1, because cluster numbers from the marker values upward cannot
	 * be used in a chain. It returns -1 when no free cluster is found.
	 */
	public long findNextFreeCluster(long searchStart) {
		for (long cluster = searchStart; cluster<=CountofClusters+1; cluster++) {
			if (cluster >= eof-1) {
				// none further free clusters
				return -1;
			}
			if ( readFATEntry(cluster)==0 ) {
				return cluster;
			}
		}
		return -1;
	}


	/**
	 * The masks undo sign extension on the low three bytes. The top byte may keep sign-extended
	 * high bits, which the FAT32 caller removes by masking with 0x0fffffff.
	 */
	private long getUInt(byte[] data, long ThisFATEntOffset) {
		int startIdx = (int)ThisFATEntOffset;
		return 	   (0x000000ff & (data[startIdx++]   )) + 
				((0x0000ff00) & (data[startIdx++] << 8 )) +
				((0x00ff0000) & (data[startIdx++] << 16)) + 
				(~0xffffffL   & ((long) data[startIdx] << 24));
	}
	/**
	 * Reads a 16-bit little-endian unsigned value.
	 */
	private long getUWord(byte[] data, long ThisFATEntOffset) {
		int startIdx = (int)ThisFATEntOffset;
		return (0x000000ff & (data[startIdx++]   )) + 
				((0x0000ff00) & (data[startIdx]   << 8 ));
	}

	/**
	 * If a dirty sector has been evicted from the LRU cache, it is still found in the write map,
	 * so uncommitted edits are not lost. Otherwise one sector is read from the device.
	 */
	private byte[] readCachedSector(long sectorNumber) {
		byte[] data = sectorCache.get(sectorNumber);
		if (data == null) {
			data = sectorWriteCache.get(sectorNumber);
			if (data==null) {
				data = new byte[(int)BytesPerSec];
				mslr.read(sectorNumber, 1, data);
				sectorCache.put(sectorNumber, data);
			}
		}
		return data;
	}

	private byte[] readWriteCachedSector(long sectorNumber) {
		byte[] data = sectorWriteCache.get(sectorNumber);
		if (data==null) {
			data = readCachedSector(sectorNumber);
			sectorWriteCache.put(sectorNumber, data);
		}
		return data;
	}


	/**
	 * Collects clusters until a value below 2 appears. Any cycle must contain a step to a cluster
	 * number that is not greater than the current one, so the check is only needed there. For
	 * example, with 7→3→7, the step from 7 to 3 finds 3 already in the list and throws.
	 */
	public long[] getClusterChain(long cluster) {
		List<Long> chain = new ArrayList<Long>();
		while (cluster>=2) {
			chain.add(cluster);
			long nextCluster = readFATEntry(cluster);
			if (nextCluster>=2 && nextCluster<=cluster && chain.contains(nextCluster)) {
				throw new RuntimeException("Error: Cyclic File-Allocation-Table!");
			}
			cluster = nextCluster;
		}
		long[] clusterChain = new long[chain.size()];
		for (int i=0; i<clusterChain.length; i++) {
			clusterChain[i] = chain.get(i);
		}
		return clusterChain;
	}


}
