/*
 * Checks the exFAT driver on an unpacked image. It covers names, dates, label, free space and file
 * contents, then writing, making, renaming, re-dating and deleting. After each change, fsck.exfat
 * -n must accept the image. The factory made lazily by open is shared by all calls within one
 * test. free reads the partition's free bytes through that factory, so a test can compare space
 * before and after its changes. The factory is cast to NTFSFileFactoryImpl to reach getPartition.
 */
package de.bratano.tcplugins.usbstick;

import static org.junit.Assert.*;

import de.bratano.tcplugins.usbstick.interfaces.FileInterface;
import de.bratano.tcplugins.usbstick.ntfs.NTFSFileFactoryImpl;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExFATTest {
	/**
	 * A field initializer, so each test method unpacks the image anew, since JUnit makes a new
	 * instance per test.
	 */
	File img = Sticks.unpack("exfat");
	NTFSFileFactoryImpl ff;

	/**
	 * Opens the image only on first use; later lookups and writes in the same test go through the
	 * same factory.
	 */
	FileInterface open(String path) {
		if (ff == null)
			ff = (NTFSFileFactoryImpl) Sticks.open(img);
		return ff.getFile(path);
	}

	long free() {
		// Called only so that ff exists before getPartition is used.
		open("/");
		return ff.getPartition("/").getFreeBytes();
	}

	static byte[] read(FileInterface f) throws IOException {
		try (InputStream in = f.createInputStreamForMaxSpeed()) {
			return in.readAllBytes();
		}
	}

	void write(String path, byte[] data) throws IOException {
		try (OutputStream out = open(path).createOutputStream(new Date(1600000000000L))) {
			out.write(data);
		}
	}

	/**
	 * -n only checks. Standard error is merged into the captured output, which becomes the
	 * assertion message when the exit code is not 0.
	 */
	void fsck() throws Exception {
		Process p = new ProcessBuilder("fsck.exfat", "-n", img.getPath()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}

	@Test
	public void listsFolderOfOtherImplementation() throws Exception {
		List<String> names = new ArrayList<>();
		for (FileInterface f : open("/").listFiles())
			names.add(f.getName() + (f.isDirectory() ? "/" : ""));
		assertEquals(Arrays.asList("fill.bin", "Ordner Überlänge/", "contig.txt", "frag.bin"), names);
		// Differently cased paths, including the non-ASCII letters, must find the same folder and
		// file.
		FileInterface f = open("/ORDNER üBERLÄNGE").listFiles()[0];
		assertEquals("Eine Datei mit einem langen Namen – ÄÖÜ €.txt", f.getName());
		assertEquals(1623760496000L, f.lastModified());
		f = open("/ordner ÜBERLÄNGE/eine datei mit einem langen namen – äöü €.TXT");
		assertEquals("Grüße aus exFAT", new String(read(f), "UTF-8"));
		assertEquals("Stick Ex", ff.getPartition("/").getVolumeName());
		assertEquals(53 * 4096, free());
	}

	@Test
	public void readsContiguousAndFragmentedFiles() throws Exception {
		StringBuilder seq = new StringBuilder();
		for (int i = 1; i <= 5000; i++)
			seq.append(i).append('\n');
		assertEquals(seq.toString(), new String(read(open("/contig.txt"))));
		byte[] frag = read(open("/frag.bin"));
		assertEquals(6 * 4096, frag.length);
		// Byte i must be '1' + i / 4096: bytes 0 to 4095 are '1', 4096 to 8191 are '2', and so on
		// up to '6' in the last block.
		for (int i = 0; i < frag.length; i++)
			assertEquals('1' + i / 4096, frag[i]);
	}

	@Test
	public void writesMakesRenamesDatesAndDeletes() throws Exception {
		long free = free();
		// Random(1) gives the same bytes on every run. The length ends 100 bytes into a fourth
		// 4096-byte block.
		byte[] data = new byte[3 * 4096 + 100];
		new Random(1).nextBytes(data);
		write("/Neue Datei mit langem Namen ÄÖÜ.bin", data);
		fsck();
		assertArrayEquals(data, read(open("/neue datei mit langem namen äöü.bin")));
		assertTrue(open("/Neuer Ordner").mkdir());
		fsck();
		write("/Neuer Ordner/x.txt", "x".getBytes());
		assertTrue(open("/Neue Datei mit langem Namen ÄÖÜ.bin").renameTo(open("/Neuer Ordner/Umbenannt mit noch viel längerem Namen.bin")));
		fsck();
		assertArrayEquals(data, read(open("/Neuer Ordner/Umbenannt mit noch viel längerem Namen.bin")));
		assertTrue(open("/contig.txt").setLastModified(1500000000000L));
		fsck();
		assertEquals(1500000000000L, open("/contig.txt").lastModified());
		// A folder that still holds entries must refuse deletion. It is deleted once both files
		// inside are gone.
		assertFalse(open("/Neuer Ordner").delete());
		assertTrue(open("/Neuer Ordner/x.txt").delete());
		assertTrue(open("/Neuer Ordner/Umbenannt mit noch viel längerem Namen.bin").delete());
		assertTrue(open("/Neuer Ordner").delete());
		fsck();
		assertFalse(open("/Neuer Ordner").exists());
		// Free space must return exactly to its starting value, so every allocation made in this
		// test was released.
		assertEquals(free, free());
	}

	@Test
	public void fullFolderGrowsIntoFatChain() throws Exception {
		assertTrue(open("/many").mkdir());
		for (int i = 0; i < 50; i++)
			write("/many/f" + i, new byte[0]);
		fsck();
		assertEquals(50, open("/many").listFiles().length);
		// After 50 entries the folder's length has reached two 4096-byte units.
		assertEquals(8192, open("/many").length());
	}

	@Test
	public void outOfSpaceRollsBackBitmapAndFat() throws Exception {
		long free = free();
		byte[] before = Files.readAllBytes(img.toPath());
		try {
			// Asks for 4096 bytes more than is free, so the write must fail partway. Only an
			// IOException is accepted.
			write("/big.bin", new byte[(int) free + 4096]);
			fail();
		} catch (IOException expected) {
		}
		assertEquals(free, free());
		// A later mkdir must still work and pass fsck after the failed write.
		assertTrue(open("/d").mkdir());
		fsck();
		byte[] after = Files.readAllBytes(img.toPath());
		// boot region and FAT lie before the cluster heap at 2 MB
		assertArrayEquals(Arrays.copyOf(before, 2 << 20), Arrays.copyOf(after, 2 << 20));
	}
}
