/*
 * Tests the command-line tool `Main`, which takes a certificate path and an APK path and rewrites
 * the APK in place. The first test runs `Main` in-process. It checks that the certificate is added
 * as `META-INF/ENTERPRISE.CER`, that the original entries survive byte for byte, and that the
 * stored entries at the front are aligned. The second test checks that a missing certificate
 * yields exit code 1 and leaves the file untouched.
 */
package com.miui.enterprise;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The `.dex` entry is written deflated and the other two stored, so the output mixes both
     * compression methods.
     */
    private static final String[] NAMES = {"classes.dex", "res/raw.bin", "lib/x86/libx.so"};

    private File apk() throws IOException {
        File apk = tmp.newFile("app.apk");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : NAMES) {
                byte[] data = (name + " data").getBytes("UTF-8");
                ZipEntry e = new ZipEntry(name);
                // `ZipOutputStream` requires size and CRC to be set on a STORED entry before
                // `putNextEntry`, otherwise it throws.
                if (!name.endsWith(".dex")) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    e.setMethod(ZipEntry.STORED);
                    e.setSize(data.length);
                    e.setCrc(crc.getValue());
                }
                zos.putNextEntry(e);
                zos.write(data);
            }
        }
        return apk;
    }

    private static byte[] read(ZipFile zf, String name) throws IOException {
        try (InputStream is = zf.getInputStream(zf.getEntry(name))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // `read` returns -1 at end of stream, and with a non-empty buffer it never returns 0,
            // so `> 0` ends the loop exactly at EOF.
            while ((n = is.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void addsCertAndAlignsStoredEntries() throws IOException {
        File cert = tmp.newFile("enterprise.cer");
        Files.write(cert.toPath(), "certificate".getBytes("UTF-8"));
        File apk = apk();

        Main.main(new String[]{cert.getPath(), apk.getPath()});

        try (ZipFile zf = new ZipFile(apk)) {
            assertEquals("certificate", new String(read(zf, "META-INF/ENTERPRISE.CER"), "UTF-8"));
            // Three input entries plus the added certificate make 4, so any duplicated or dropped
            // entry fails here.
            assertEquals(4, zf.size());
            for (String name : NAMES) {
                assertArrayEquals((name + " data").getBytes("UTF-8"), read(zf, name));
            }
        }

        // Walk the local headers of the leading STORED entries and check where their data starts.
        byte[] bytes = Files.readAllBytes(apk.toPath());
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int off = 0;
        for (int i = 0; i < 2; i++) {
            assertEquals(0x04034b50, buf.getInt(off));
            assertEquals(ZipEntry.STORED, buf.getShort(off + 8));
            int nameLen = buf.getShort(off + 26);
            // Data begins after the 30-byte fixed header, the name, and the extra field whose
            // length is at offset 28. For `res/raw.bin` that is 30 + 11 + extra.
            int data = off + 30 + nameLen + buf.getShort(off + 28);
            String name = new String(bytes, off + 30, nameLen, "UTF-8");
            // Native libraries must start on a 4096-byte boundary, and other stored data on a
            // 4-byte one.
            assertEquals(name, 0, data % (name.endsWith(".so") ? 4096 : 4));
            // Offset 18 holds the compressed size, which for a stored entry equals the data
            // length, so the next local header starts right after the data.
            off = data + buf.getInt(off + 18);
        }
    }

    @Test
    public void missingCertFailsAndLeavesApkUnchanged() throws Exception {
        File apk = apk();
        byte[] before = Files.readAllBytes(apk.toPath());

        // Main exits on error, so it runs in its own JVM.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), Main.class.getName(),
                new File(tmp.getRoot(), "none.cer").getPath(), apk.getPath()).inheritIO().start();

        assertEquals(1, p.waitFor());
        // Comparing the raw bytes shows the failed run did not rewrite or truncate the APK.
        assertArrayEquals(before, Files.readAllBytes(apk.toPath()));
    }
}
