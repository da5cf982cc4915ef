package de.bratano.tcplugins.usbstick;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.bratano.tcplugin.ConstData;
import de.bratano.tcplugins.usbstick.standin.UsbStick;
import de.bratano.tcplugins.usbstick.util.SimplePersistence;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The binder calls on opened FAT sticks, their partitions and transfer errors. */
@RunWith(RobolectricTestRunner.class)
public class StickFilesTest {

	private File image;

	private PluginFunctions open(String name) {
		PluginFunctions pf = Sticks.bind(true);
		Sticks.plugIn(pf, image = Sticks.unpack(name));
		return pf;
	}

	private static File local(String content, long date) throws Exception {
		File f = File.createTempFile("local", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), content.getBytes());
		f.setLastModified(date);
		return f;
	}

	private static String entry(List<String> dir, String name) {
		for (String line : dir)
			if (line.startsWith(name + "\t"))
				return line;
		return null;
	}

	private void assertImageClean() throws Exception {
		assertEquals(0, new ProcessBuilder("fsck.fat", "-n", image.getPath()).start().waitFor());
	}

	@Test
	public void getDirectoryListsNameSizeDateAndKind() {
		List<String> dir = open("usb-fat").getDirectory("/");
		String[] f = entry(dir, "hello.txt").split("\t");
		assertEquals(Arrays.asList("12", "f"), Arrays.asList(f[1], f[3]));
		assertTrue(Long.parseLong(f[2]) > 0);
		assertTrue(entry(dir, "dir").endsWith("\td"));
		assertEquals(3, dir.size());
	}

	@Test
	public void getFileCopiesToLocalFile() throws Exception {
		assertEquals("inner\n", Sticks.read(open("usb-fat"), "/dir/inner.txt"));
	}

	@Test
	public void putFileWritesWithLocalDateAndReplacesExisting() throws Exception {
		PluginFunctions pf = open("usb-fat");
		assertTrue(pf.putFile(local("new file", 1600000000000L).getPath(), "/dir/new.txt"));
		assertEquals("new file", Sticks.read(pf, "/dir/new.txt"));
		assertEquals("1600000000000", entry(pf.getDirectory("/dir"), "new.txt").split("\t")[2]);
		assertTrue(pf.putFile(local("replaced", 1600000000000L).getPath(), "/hello.txt"));
		assertEquals("replaced", Sticks.read(pf, "/hello.txt"));
		assertEquals(3, pf.getDirectory("/").size());
		assertImageClean();
	}

	@Test
	public void deleteFileRemovesFileAndEmptyFolderOnly() throws Exception {
		PluginFunctions pf = open("usb-fat");
		assertFalse(pf.deleteFile("/dir"));
		assertTrue(pf.deleteFile("/dir/inner.txt"));
		assertTrue(pf.deleteFile("/dir"));
		assertFalse(pf.deleteFile("/missing.txt"));
		assertEquals(2, pf.getDirectory("/").size());
		assertImageClean();
	}

	@Test
	public void createFolderMakesEmptyFolder() throws Exception {
		PluginFunctions pf = open("usb-fat");
		assertTrue(pf.createFolder("/dir/sub"));
		assertEquals(0, pf.getDirectory("/dir/sub").size());
		assertImageClean();
	}

	@Test
	public void renameFileMovesButKeepsExistingTarget() throws Exception {
		PluginFunctions pf = open("usb-fat");
		assertTrue(pf.renameFile("/hello.txt", "/dir/moved.txt"));
		assertEquals("hello stick\n", Sticks.read(pf, "/dir/moved.txt"));
		assertNull(entry(pf.getDirectory("/"), "hello.txt"));
		assertFalse(pf.renameFile("/pic.png", "/dir/moved.txt"));
		assertImageClean();
	}

	@Test
	public void setTimeChangesDate() {
		PluginFunctions pf = open("usb-fat");
		assertTrue(pf.setTime("/hello.txt", 1500000000000L));
		assertEquals("1500000000000", entry(pf.getDirectory("/"), "hello.txt").split("\t")[2]);
	}

	@Test
	public void getPropertiesTellsVolumeAtRootOnly() {
		PluginFunctions pf = open("usb-fat");
		assertTrue(pf.getProperties("/").contains("STICK"));
		String p = pf.getProperties("/hello.txt");
		assertTrue(p.contains("hello.txt") && p.contains("12") && !p.contains("STICK"));
	}

	@Test
	public void getThumbnailIsSmallPngWhileSwitchedOn() {
		PluginFunctions pf = open("usb-fat");
		byte[] png = pf.getThumbnail("/pic.png");
		Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(128, b.getWidth());
		assertEquals(0x89, png[0] & 0xFF);
		assertNull(pf.getThumbnail("/hello.txt"));
		PluginFunctions.isUserImageThumbnails = false;
		assertNull(pf.getThumbnail("/pic.png"));
	}

	@Test
	public void mbrWithTwoPartitionsShowsOneFolderEach() throws Exception {
		PluginFunctions pf = open("usb-mbr");
		assertEquals(Arrays.asList("ONE\t0\t0\td", "TWO\t0\t0\td"), pf.getDirectory("/"));
		assertNotNull(entry(pf.getDirectory("/ONE"), "one.txt"));
		assertEquals("inner\n", Sticks.read(pf, "/TWO/two.txt"));
		assertTrue(pf.getProperties("/TWO").contains("TWO"));
	}

	@Test
	public void gptPartitionIsShownAtRoot() throws Exception {
		assertEquals("hello stick\n", Sticks.read(open("usb-gpt"), "/hello.txt"));
	}

	@Test
	public void failedTransferOrBadCswAnswersFalseAndKeepsError() throws Exception {
		PluginFunctions pf = open("usb-fat");
		UsbStick.failTransfers = true;
		assertNull(Sticks.read(pf, "/hello.txt"));
		assertTrue(DbgLog.getException() instanceof DiskDriver.RawDiskError);
		UsbStick.failTransfers = false;
		UsbStick.badCsw = true;
		DbgLog.clearDebuginfo();
		assertNull(Sticks.read(pf, "/pic.png"));
		assertTrue(DbgLog.getException() instanceof DiskDriver.RawDiskError);
	}

	@Test
	public void savedDumpSettingDumpsEveryRead() throws Exception {
		SimplePersistence sp = new SimplePersistence(RuntimeEnvironment.getApplication(), ConstData.PERSIST_NAME);
		sp.putBoolean("DebugMode", true);
		sp.putBoolean("DumpAllReadAccess", true);
		sp.commit();
		DbgLog.clearDebuginfo();
		Sticks.read(open("usb-fat"), "/hello.txt");
		assertTrue(DbgLog.getDebuginfo().contains("READ sector"));
		assertTrue(DbgLog.getDebuginfo().contains("hello stick"));
	}
}
