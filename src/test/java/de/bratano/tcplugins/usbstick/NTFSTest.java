/*
 * Checks the NTFS driver read-only. It covers listing, lengths, dates and the volume label, and
 * reading resident, non-resident, fragmented, sparse and compressed data with both input-stream
 * kinds. Every change must be refused without altering the image file. Before each test the image
 * is unpacked fresh, PluginFunctions is bound and the image plugged in, and stick becomes the
 * factory that plug-in made. pf and stick therefore see the same mount unless a test replaces
 * stick.
 */
package de.bratano.tcplugins.usbstick;

import static org.junit.Assert.*;

import de.bratano.tcplugins.usbstick.interfaces.FileFactory;
import de.bratano.tcplugins.usbstick.interfaces.FileInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Over src/test/images/make-ntfs.sh's image; seq and lcg regenerate the script's contents. */
@RunWith(RobolectricTestRunner.class)
public class NTFSTest {

    private File image;
    private PluginFunctions pf;
    private FileFactory stick;

    @Before
    public void open() {
        image = Sticks.unpack("ntfs");
        pf = Sticks.bind(true);
        Sticks.plugIn(pf, image);
        stick = PluginFunctions.getLastFileFactory();
    }

    private static byte[] seq(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= n; i++)
            sb.append(i).append('\n');
        return sb.toString().getBytes();
    }

    private static byte[] lcg(int n) {
        byte[] b = new byte[n];
        long x = 1;
        for (int i = 0; i < n; i++) {
            // A linear congruential step kept to 31 bits by the mask. First step: 1 * 1103515245 +
            // 12345 = 1103527590, below 2^31 so the mask leaves it. Then x >> 16 = 16838, whose
            // low 8 bits are 198, the first byte.
            x = (x * 1103515245 + 12345) & 0x7FFFFFFF;
            b[i] = (byte) (x >> 16);
        }
        return b;
    }

    /**
     * Length is checked first. Then the file is read by both createInputStream and
     * createInputStreamForMaxSpeed, so both read paths must give the same bytes; try (in) closes
     * each stream.
     */
    private void assertReads(byte[] expected, String path) throws IOException {
        FileInterface f = stick.getFile(path);
        assertEquals(expected.length, f.length());
        for (InputStream in : new InputStream[] { f.createInputStream(), f.createInputStreamForMaxSpeed() }) {
            try (in) {
                assertArrayEquals(path, expected, in.readAllBytes());
            }
        }
    }

    private TreeSet<String> names(String dir) {
        TreeSet<String> names = new TreeSet<>();
        for (FileInterface f : stick.getFile(dir).listFiles())
            names.add(f.getName());
        return names;
    }

    @Test
    public void listsRootWithoutSystemFilesAndDosNames() {
        // Only these eight user entries may appear: system files such as $MFT and DOS short names
        // stay out.
        assertEquals(new TreeSet<>(Arrays.asList("Long name.txt", "comp", "fill", "frag.bin", "hello.txt", "many", "seq.txt", "sparse.bin")),
                names("/"));
        FileInterface hello = stick.getFile("/hello.txt");
        assertTrue(hello.isFile());
        assertEquals(11, hello.length());
        assertEquals(1577934245000L, hello.lastModified());
        assertTrue(stick.getFile("/comp").isDirectory());
        assertFalse(stick.getFile("/$MFT").exists());
        assertTrue(pf.getProperties("/").contains("Volume: NTFSTEST"));
    }

    @Test
    public void listsFolderWithIndexAllocation() throws IOException {
        TreeSet<String> names = names("/many");
        // All 150 long names must be listed, and one of them must also read back.
        assertEquals(150, names.size());
        for (int i = 1; i <= 150; i++)
            assertTrue(names.contains("a rather long file name number " + i + ".txt"));
        assertReads("77\n".getBytes(), "/many/a rather long file name number 77.txt");
    }

    @Test
    public void readsResidentNonResidentFragmentedAndSparseFiles() throws IOException {
        assertReads("Hello NTFS\n".getBytes(), "/hello.txt");
        assertReads(seq(30000), "/seq.txt");
        assertReads(lcg(81920), "/frag.bin");
        // 70004 zero bytes except "end\n" in the last four, so everything before offset 70000 must
        // read as zeros.
        byte[] sparse = new byte[70004];
        System.arraycopy("end\n".getBytes(), 0, sparse, 70000, 4);
        assertReads(sparse, "/sparse.bin");
        stick = Sticks.open(Sticks.unpack("ntfs512")); // 512-byte clusters: resident data over two
        assertReads(seq(170), "/resident.txt");
    }

    /** Compressed, raw and sparse compression units. */
    @Test
    public void readsCompressedFile() throws IOException {
        // The four parts are joined in order to give the whole expected content of mix.txt.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(seq(10000));
        b.write(lcg(20000));
        b.write(new byte[40000]);
        b.write(seq(10000));
        assertReads(b.toByteArray(), "/comp/mix.txt");
    }

    @Test
    public void changesRefuseAndLeaveImageAlone() throws IOException {
        // The image bytes before any change attempt, compared at the end to show nothing was
        // written.
        byte[] before = Files.readAllBytes(image.toPath());
        FileInterface hello = stick.getFile("/hello.txt");
        try {
            // Even opening and at once closing an output stream must throw.
            stick.getFile("/hello.txt").createOutputStream().close();
            fail();
        } catch (IOException expected) {
        }
        assertFalse(hello.delete());
        assertFalse(stick.getFile("/new").mkdir());
        assertFalse(hello.renameTo(stick.getFile("/x.txt")));
        assertFalse(hello.setLastModified(0));
        assertArrayEquals(before, Files.readAllBytes(image.toPath()));
        // A fresh lookup must still report the original 11 bytes.
        assertEquals(11, stick.getFile("/hello.txt").length());
    }
}
