/*
 * Exercises the FAT driver on fat12, fat16 and fat32 images opened through Sticks.open, and checks
 * results from outside with mtools on the image and with fsck.fat -n. Each test must call open
 * first, because mtools and fsck use the img and at fields it sets. run makes the test fail,
 * showing the tool's output, when a command exits non-zero. data gives content that can be rebuilt
 * for comparison.
 */
package de.bratano.tcplugins.usbstick;

import static org.junit.Assert.*;

import de.bratano.tcplugins.usbstick.interfaces.FileFactory;
import de.bratano.tcplugins.usbstick.interfaces.FileInterface;
import java.io.*;
import java.text.SimpleDateFormat;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FAT reads, writes and folder changes through the plug-in's path; results checked with fsck.fat -n and mtools. */
@RunWith(RobolectricTestRunner.class)
public class FATTest {
	private File img;
	private String at = "";
	private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private FileFactory open(String name) throws Exception {
		img = Sticks.unpack(name);
		at = name.equals("fat16") ? "@@1M" : "";
		return Sticks.open(img);
	}

	private String run(String... cmd) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		// Skips mtools' own sanity checks on the image.
		pb.environment().put("MTOOLS_SKIP_CHECK", "1");
		Process p = pb.start();
		// ISO-8859-1 maps each byte to one char, so mtype output compares byte for byte with read,
		// which decodes the same way.
		String out = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	private String mtools(String cmd, String path) throws Exception {
		// "::" + path names a file on the drive image given with -i.
		return run(cmd, "-i", img + at, "::" + path);
	}

	/** The partition of fat16 lies at 1 MiB, and fsck.fat has no offset option. */
	private void fsck() throws Exception {
		// tail -c +N starts at byte N, counting from 1. +1 copies the whole image, and +1048577
		// skips the first 1048576 bytes. fsck then checks the copy at img + ".p".
		run("sh", "-c", "tail -c +" + (at.isEmpty() ? 1 : 1048577) + " " + img + " > " + img + ".p && fsck.fat -n " + img + ".p");
	}

	private static String read(FileInterface f) throws IOException {
		try (InputStream in = f.createInputStream()) {
			return new String(in.readAllBytes(), "ISO-8859-1");
		}
	}

	private static String data(int n) {
		StringBuilder b = new StringBuilder();
		// Char i is 'a' + (i * 7 mod 26), so i = 0, 1, 2, 3, 4 give a, h, o, v, c. Because 7 and
		// 26 share no factor, the pattern repeats only every 26 chars.
		for (int i = 0; i < n; i++)
			b.append((char) ('a' + i * 7 % 26));
		return b.toString();
	}

	private static void write(FileFactory ff, String path, String s, Date d) throws IOException {
		try (OutputStream o = ff.getFile(path).createOutputStream(d)) {
			o.write(s.getBytes("ISO-8859-1"));
		}
	}

	@Test
	public void listsFolderAndLooksUpIgnoringCase() throws Exception {
		FileFactory ff = open("fat12");
		Map<String, FileInterface> m = new TreeMap<>();
		for (FileInterface f : ff.getFile("/").listFiles())
			m.put(f.getName(), f);
		// TreeMap orders keys by String order, which puts capitals before lowercase letters.
		assertEquals("[EMPTY, Long File Name.txt, README.TXT, Sub Dir, a.bin, b.bin, empty.txt, frag.bin]", m.keySet().toString());
		assertEquals(4053, m.get("Long File Name.txt").length());
		assertEquals("2021-05-06 07:08:10", fmt.format(new Date(m.get("Long File Name.txt").lastModified())));
		assertEquals("2019-12-31 23:59:58", fmt.format(new Date(m.get("README.TXT").lastModified())));
		assertTrue(m.get("Sub Dir").isDirectory() && !m.get("a.bin").isDirectory());
		assertEquals(2027, ff.getFile("/sub dir/INNER.TXT").length());
		// The short 8.3 alias of the long name must resolve too.
		assertTrue(ff.getFile("/LONGFI~1.TXT").exists());
	}

	@Test
	public void readsMultiClusterFragmentedAndEmptyFiles() throws Exception {
		FileFactory ff = open("fat12");
		for (String p : new String[] { "/frag.bin", "/Long File Name.txt", "/empty.txt" })
			assertEquals(mtools("mtype", p), read(ff.getFile(p)));
	}

	@Test
	public void writesFilesOfWholePartialAndNoClusters() throws Exception {
		FileFactory ff = open("fat12");
		Date d = fmt.parse("2024-02-03 04:05:06");
		// 32 clusters from the first free one (329) cross cluster 341, whose entry straddles FAT sectors.
		write(ff, "/Exact.bin", data(16384), d);
		write(ff, "/Sub Dir/part of it.txt", data(1000), d);
		write(ff, "/nothing", "", d);
		try {
			// Writing into a folder that does not exist must throw IOException.
			write(ff, "/no folder/x.txt", "x", d);
			fail();
		} catch (IOException e) {
		}
		fsck();
		assertEquals(data(16384), mtools("mtype", "/Exact.bin"));
		assertEquals(data(1000), mtools("mtype", "/Sub Dir/part of it.txt"));
		// (?s) lets .* span mdir's lines. The entry must show size 0 and the date passed to write.
		assertTrue(mtools("mdir", "/").matches("(?s).*nothing\\s+0 2024-02-03   4:05.*"));
		// A newly opened factory must read the same data, so the content comes from the image
		// itself.
		assertEquals(data(16384), read(Sticks.open(img).getFile("/exact.bin")));
	}

	@Test
	public void makesAndDeletesFoldersAndFiles() throws Exception {
		FileFactory ff = open("fat12");
		assertTrue(ff.getFile("/New Folder").mkdir());
		assertTrue(ff.getFile("/New Folder/Inner").mkdir());
		assertEquals(0, ff.getFile("/EMPTY").listFiles().length);
		assertTrue(ff.getFile("/a.bin").delete());
		assertTrue(ff.getFile("/EMPTY").delete());
		// Once deleted, EMPTY lists as null rather than as an empty array.
		assertNull(ff.getFile("/EMPTY").listFiles());
		// Sub Dir still holds INNER.TXT, so deletion must fail.
		assertFalse(ff.getFile("/Sub Dir").delete());
		assertFalse(ff.getFile("/").delete());
		assertFalse(ff.getFile("/no folder").delete());
		assertFalse(ff.getFile("/no folder/Inner").mkdir());
		fsck();
		String root = mtools("mdir", "/");
		// mdir shows a.bin as "a        bin", so the absence of that text means its entry is gone.
		assertTrue(root.contains("New Folder") && !root.contains("EMPTY") && !root.contains("a        bin"));
		mtools("mdir", "/New Folder/Inner");
	}

	@Test
	public void renamesAndSetsDates() throws Exception {
		FileFactory ff = open("fat12");
		assertTrue(ff.getFile("/README.TXT").renameTo(ff.getFile("/Read Me Now.txt")));
		assertEquals(1, ff.getFile("/Sub Dir").listFiles().length);
		assertTrue(ff.getFile("/Sub Dir").renameTo(ff.getFile("/EMPTY/Moved")));
		// The moved folder's old path lists as null; mdir must find inner.txt under the new path.
		assertNull(ff.getFile("/Sub Dir").listFiles());
		// Renaming into a missing folder must fail.
		assertFalse(ff.getFile("/b.bin").renameTo(ff.getFile("/no folder/b.bin")));
		assertTrue(ff.getFile("/b.bin").setLastModified(fmt.parse("2023-03-04 05:06:08").getTime()));
		fsck();
		assertEquals(mtools("mtype", "/Read Me Now.txt"), read(ff.getFile("/read me now.txt")));
		assertTrue(mtools("mdir", "/EMPTY/Moved").contains("inner    txt"));
		assertTrue(mtools("mdir", "/").matches("(?s).*b        bin      2027 2023-03-04   5:06.*"));
		assertEquals("2023-03-04 05:06:08", fmt.format(new Date(Sticks.open(img).getFile("/b.bin").lastModified())));
	}

	@Test
	public void fullFixedRootRefusesOnFat16() throws Exception {
		FileFactory ff = open("fat16");
		assertEquals(mtools("mtype", "/Note.txt"), read(ff.getFile("/note.txt")));
		int n = 0;
		try {
			while (n < 20)
				write(ff, "/F" + ++n, "x", new Date());
			fail();
		} catch (IOException e) {
			assertEquals(14, n); // 16 slots less the label and Note.txt's two
		}
		// The 14th write threw and must leave no entry, while F13 stays.
		assertFalse(ff.getFile("/F14").exists());
		// With the root full, a folder cannot be made either.
		assertFalse(ff.getFile("/D").mkdir());
		fsck();
		assertTrue(mtools("mdir", "/").contains("F13"));
	}

	@Test
	public void fat32FolderGrowsAndDotDotOfRootChildIsZero() throws Exception {
		FileFactory ff = open("fat32");
		assertTrue(ff.getFile("/Grow").mkdir());
		for (int i = 0; i < 20; i++)
			write(ff, "/Grow/file number " + i + ".txt", data(i), new Date());
		fsck();
		assertTrue(mtools("mdir", "/Grow").contains("22 files"));
		assertEquals(data(19), mtools("mtype", "/Grow/file number 19.txt"));
		assertEquals(mtools("mtype", "/Dir32/Note.txt"), read(ff.getFile("/dir32/note.txt")));
	}

	@Test
	public void outOfSpaceRollsBackAndLastClusterIsUsed() throws Exception {
		FileFactory ff = open("fat12");
		// Keeps the digits and spaces before "bytes free" in mdir's output, then removes the
		// spaces, giving a number parseInt accepts.
		String free = mtools("mdir", "/").replaceAll("(?s).*?([\\d ]+) bytes free.*", "$1").replace(" ", "");
		try {
			write(ff, "/huge", data(1500000), new Date());
			fail();
		} catch (IOException e) {
			assertEquals("out of disk space", e.getMessage());
		}
		// The aborted write leaves no entry behind.
		assertFalse(ff.getFile("/huge").exists());
		fsck();
		// Writing exactly the free byte count must succeed, so every free byte can be used.
		write(ff, "/all", data(Integer.parseInt(free)), new Date());
		fsck();
		assertEquals(data(Integer.parseInt(free)), mtools("mtype", "/all"));
	}
}
