/*
 * Unpacks the archive at zipFile below the folder location, entry by entry, keeping each entry's
 * relative path.
 */
package lock.smart.com.smartlock.helper;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip archive into a folder, creating the folders its entries name.
 */
public class Decompress {
    private static final String TAG = Decompress.class.getSimpleName();

    private String zipFile;
    private String location;

    public Decompress(String zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;
    }

    /**
     * Existing files are overwritten. Errors are only logged.
     */
    public void unzip() {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            // One buffer serves all entries; reading stops at -1, which ZipInputStream returns at
            // the end of the current entry, not of the archive.
            byte[] buffer = new byte[8192];
            while ((entry = zin.getNextEntry()) != null) {
                Log.v(TAG, "Unzipping " + entry.getName());
                File target = new File(location, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are made for each file because an archive need not list
                    // folder entries before their files.
                    target.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(target)) {
                        int count;
                        while ((count = zin.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    }
                }
                zin.closeEntry();
            }
        } catch (Exception e) {
            // Any failure stops the extraction; files written up to then stay on disk and the
            // caller gets no signal.
            Log.e(TAG, "unzip " + e.getMessage());
        }
    }
}
