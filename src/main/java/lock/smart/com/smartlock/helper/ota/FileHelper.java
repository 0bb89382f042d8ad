/*
 * Stores, finds, reads and checks the files of a firmware update. The expected order is as
 * follows: writeResponseBodyToDisk saves the downloaded archive, getOtaFile(false, ...) reads it
 * back, base64Decode turns the enclosure's signature text into bytes, and verifyData checks the
 * two against the update certificate. Once the image has been extracted beside the archive,
 * getOtaFile(true, ...) reads it for sending. Every path goes through getFilePath, so one
 * enclosure URL always maps to the same archive and image names. Failures come back as false or
 * null, never as exceptions.
 */
package lock.smart.com.smartlock.helper.ota;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import lock.smart.com.smartlock.BuildConfig;
import lock.smart.com.smartlock.interfaces.IHandleButtonState;
import lock.smart.com.smartlock.model.ota.Rss;

import okhttp3.ResponseBody;

/**
 * Files of a firmware update, all in getExternalFilesDir(null). The archive keeps the name of the
 * enclosure URL's last segment, e.g. "lsl1-1.2.0.zip", and is flat: OtaUpdate extracts its
 * "info.xml" and the firmware image "lsl1-1.2.0.bin" (archive name with ".bin" for ".zip") beside
 * it. The feed's signature covers the whole archive.
 */
public class FileHelper {
    private static final String TAG = FileHelper.class.getSimpleName();

    /**
     * A null fileName gives the downloaded archive, any other name a file extracted from it.
     */
    public static String getFilePath(String fileName, Context context, String enclosureUrl) {
        if (fileName == null) {
            fileName = Uri.parse(enclosureUrl).getLastPathSegment();
        }
        return new File(context.getExternalFilesDir(null), fileName).getAbsolutePath();
    }

    /**
     * Saves the downloaded archive. On failure the update button comes back and false is
     * returned.
     */
    public static boolean writeResponseBodyToDisk(ResponseBody body, Context context, Rss.Item item,
                                                  IHandleButtonState handleButtonState) {
        File file = new File(getFilePath(null, context, item.getEnclosure().getUrl()));
        // FileOutputStream truncates an existing file, so a new download replaces an older archive
        // of the same name; try-with-resources closes both streams on success and on failure.
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // A read may fill only part of the 4096-byte buffer, so only count bytes are
                // written.
                out.write(buffer, 0, count);
            }
            out.flush();
            Log.i(TAG, "File saved: " + file.getName() + " " + file.length() + " bytes");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "writeResponseBodyToDisk " + e.getMessage());
            handleButtonState.changeButtonState(true);
            return false;
        }
    }

    /**
     * Null when the text is missing or not Base64.
     */
    public static byte[] base64Decode(String data) {
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, "base64Decode " + e.getMessage());
            return null;
        }
    }

    /**
     * Checks the SHA256withRSA signature of the data against the update certificate
     * (BuildConfig.OTA_CERT, a Base64 DER certificate). Any error, or missing data or signature,
     * counts as not valid.
     */
    public static boolean verifyData(byte[] data, byte[] signature) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // The certificate is decoded and parsed again on every call; nothing is cached between
            // checks.
            Certificate certificate = certificateFactory.generateCertificate(
                    new ByteArrayInputStream(base64Decode(BuildConfig.OTA_CERT)));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(certificate);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (Exception e) {
            Log.e(TAG, "verifyData " + e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * forLock false: the archive's bytes, for the signature check. forLock true: the firmware
     * image extracted from it, which is sent to the lock. Null when the file can not be read.
     */
    public static byte[] getOtaFile(boolean forLock, Context context, String enclosureUrl) {
        String fileName = null;
        if (forLock) {
            String archiveName = Uri.parse(enclosureUrl).getLastPathSegment();
            int dot = archiveName.lastIndexOf('.');
            // Only the last dot is replaced, so the version dots stay: in "lsl1-1.2.0.zip" the
            // last dot is at index 10, giving "lsl1-1.2.0.bin". A name with no dot, or with only a
            // leading one, keeps its whole text and gets ".bin" added.
            fileName = (dot > 0 ? archiveName.substring(0, dot) : archiveName) + ".bin";
        }
        File file = new File(getFilePath(fileName, context, enclosureUrl));
        try (InputStream in = new FileInputStream(file)) {
            // The whole file is held in memory and returned as one array.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // A file not yet downloaded or extracted throws FileNotFoundException, an IOException,
            // so the caller gets null.
            Log.e(TAG, "getOtaFile " + e.getMessage());
            return null;
        }
    }
}
