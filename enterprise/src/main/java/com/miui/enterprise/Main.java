/*
 * Adds the contents of a certificate file to an APK as the entry META-INF/ENTERPRISE.CER. main
 * copies the APK into a temp jar in the same directory through copyJar, appends the certificate,
 * and then moves the temp jar over the APK. copyJar writes stored entries first and counts their
 * bytes, so it can pad each entry's data to the boundary given by getStoredEntryDataAlignment. All
 * written entries share one timestamp.
 */
package com.miui.enterprise;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

public class Main {
    /**
     * argv[0] is the certificate path and argv[1] is the APK path. Fewer arguments throw
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] argv) {
        String certPath = argv[0];
        String apkPath = argv[1];
        // Any existing file named temp in the APK's directory is overwritten.
        String parent = new File(new File(apkPath).getAbsolutePath()).getParent();
        String tempPath = parent + "/temp";

        long now = System.currentTimeMillis();

        try (FileInputStream fis = new FileInputStream(new File(certPath))) {
            try (JarFile jf = new JarFile(apkPath, false)) {
                try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(tempPath))) {
                    copyJar(jf, jos, now);

                    JarEntry e = new JarEntry("META-INF/ENTERPRISE.CER");
                    e.setTime(now);
                    jos.putNextEntry(e);

                    byte[] bytes = new byte[2048];
                    int ret;
                    // read returns -1 at end of file, so an empty certificate file gives an empty
                    // entry.
                    while ((ret = fis.read(bytes)) > 0) {
                        jos.write(bytes, 0, ret);
                    }
                    jos.flush();
                }
            }
            // Both jars are closed, so the finished temp file can replace the APK.
            Files.move(Paths.get(tempPath), Paths.get(apkPath), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // The APK is replaced only after both jars close, so a failure during copying leaves
            // it unchanged.
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * The first pass copies only stored entries and the second only the rest. This keeps all
     * padded data ahead of compressed data, so the offset never needs compressed sizes.
     */
    private static void copyJar(JarFile jf, JarOutputStream jos, long now) throws IOException {
        Enumeration<JarEntry> entries = jf.entries();
        byte[] buffer = new byte[4096];
        boolean isFirst = true;
        long offset = 0L;

        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            if (entry.getMethod() != ZipEntry.STORED) {
                continue;
            }

            JarEntry newEntry = new JarEntry(entry);
            newEntry.setTime(now);
            newEntry.setComment(null);
            newEntry.setExtra(null);
            // Adds the 30-byte local header plus the name, so offset points at this entry's data.
            offset += ZipEntry.LOCHDR + newEntry.getName().length();
            // JarOutputStream adds a 4-byte extra field to the first entry it writes.
            if (isFirst) {
                offset += 4;
                isFirst = false;
            }

            // check data alignment
            int alignment = getStoredEntryDataAlignment(entry.getName());
            // For example, lib/x86/libfoo.so (18 chars) at offset 100 reaches 148, so 3948 padding
            // bytes move its data to 4096.
            if (alignment > 0 && offset % alignment != 0) {
                int padding = alignment - (int) (offset % alignment);
                newEntry.setExtra(new byte[padding]);
                offset += padding;
            }

            jos.putNextEntry(newEntry);
            InputStream is = new BufferedInputStream(jf.getInputStream(entry));

            int i;
            while ((i = is.read(buffer, 0, buffer.length)) > 0) {
                jos.write(buffer, 0, i);
                offset += i;
            }
            is.close();
            jos.flush();
        }

        entries = jf.entries();

        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            if (entry.getMethod() == ZipEntry.STORED) {
                continue;
            }

            // Because it is built from the name alone, the entry is recompressed with the default
            // method.
            JarEntry newEntry = new JarEntry(entry.getName());
            newEntry.setTime(now);
            jos.putNextEntry(newEntry);
            InputStream is = new BufferedInputStream(jf.getInputStream(entry));

            int i;
            while ((i = is.read(buffer)) > 0) {
                jos.write(buffer, 0, i);
            }
            is.close();
            jos.flush();
        }
    }

    private static int getStoredEntryDataAlignment(String name) {
        if (name.endsWith(".so")) {
            return 0x1000;
        }

        return 4;
    }
}
