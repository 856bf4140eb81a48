/*
 * Saves a BrowserDownload to device storage and derives its file name. nameOf passes URL,
 * disposition and bare MIME type to URLUtil.guessFileName and then sanitizes the result. save
 * opens the content through the download's open function and streams it with copy. Below Android Q
 * the bytes go to the app's external Downloads directory; from Q on they go to a new MediaStore
 * Downloads entry. save returns the saved name, or null when opening, storage or copying fails.
 */
package app.bos404.io.browser;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

import unnamed.ResourceUtil;
import unnamed.TextUtil;

public final class BrowserDownloads {
    private final Context context;

    public BrowserDownloads(Context context) {
        this.context = context;
    }

    /**
     * Replaces path separators, colon, *, ?, quote, <, >, | and control characters 0x00-0x1F with
     * '_', then keeps at most 120 characters, so "a/b:c.pdf" becomes "a_b_c.pdf". Replacement
     * keeps the length, so the fallback name applies only when the input is empty.
     */
    private final String safe(String name) {
        String replaced = Pattern.compile("[\\\\/:*?\"<>|\\x00-\\x1f]").matcher(name).replaceAll("_");
        String shortened = TextUtil.take(120, replaced);
        return shortened.length() == 0 ? "unduhan" : shortened;
    }

    /**
     * Strips parameters and whitespace from the MIME type, so "text/html; charset=utf-8" gives
     * "text/html". A null type gives "".
     */
    private final String type(BrowserDownload download) {
        String mime;
        String type = download.getType();
        String result = "";
        if (!(type == null || (mime = TextUtil.trim(TextUtil.substringBefore(type, ';')).toString()) == null)) {
            result = mime;
        }
        return result;
    }

    public final String nameOf(BrowserDownload download) {
        String url = download.getUrl();
        String disposition = download.getDisposition();
        String type = type(download);
        // An empty type is passed as null, so guessFileName gets no blank MIME type to guess an
        // extension from.
        if (type.length() == 0) {
            type = null;
        }
        return safe(URLUtil.guessFileName(url, disposition, type));
    }

    public final String save(BrowserDownload download) {
        String type = type(download);
        String name = nameOf(download);
        InputStream inputStream;
        // Any exception from open, or a null stream, returns null before any file or MediaStore
        // row is created.
        try {
            inputStream = (InputStream) download.getOpen().invoke();
        } catch (Exception e) {
            return null;
        }
        if (inputStream == null) {
            return null;
        }
        try {
            String saved;
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Pre-Q path: writes into app-specific external storage. The result is null
                    // when that directory is unavailable, and an existing file with the same name
                    // is overwritten.
                    File externalFilesDir = this.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (externalFilesDir == null) {
                        saved = null;
                    } else {
                        File file = new File(externalFilesDir, name);
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        try {
                            copy(inputStream, fileOutputStream);
                        } catch (Throwable e) {
                            ResourceUtil.closeFinally(fileOutputStream, e);
                            throw e;
                        }
                        fileOutputStream.close();
                        saved = name;
                    }
                } else {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    if (type.length() > 0) {
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, type);
                    }
                    // IS_PENDING 1 keeps the new entry pending while bytes are written; it is
                    // cleared to 0 only after a complete copy and close.
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    ContentResolver contentResolver = this.context.getContentResolver();
                    Uri uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                    if (uri == null) {
                        saved = null;
                    } else {
                        try {
                            OutputStream output = contentResolver.openOutputStream(uri);
                            if (output == null) {
                                // Throwing here reaches the catch below, so a row without a stream
                                // is deleted as well.
                                throw new IllegalStateException("no stream");
                            }
                            try {
                                copy(inputStream, output);
                            } catch (Throwable e) {
                                ResourceUtil.closeFinally(output, e);
                                throw e;
                            }
                            output.close();
                            ContentValues published = new ContentValues();
                            published.put(MediaStore.MediaColumns.IS_PENDING, 0);
                            contentResolver.update(uri, published, null, null);
                        } catch (Exception e) {
                            // remove the incomplete entry
                            contentResolver.delete(uri, null, null);
                            throw e;
                        }
                        saved = name;
                    }
                }
            } catch (Throwable e) {
                // The input stream is closed on every failure path here and again on success
                // below, so save always releases what open returned.
                ResourceUtil.closeFinally(inputStream, e);
                throw e;
            }
            inputStream.close();
            return saved;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies in 64 KiB chunks until read returns -1; a read of 0 writes nothing and loops. Neither
     * stream is closed here: save owns both.
     */
    private final void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[65536];
        while (true) {
            int read = inputStream.read(buffer);
            if (read >= 0) {
                outputStream.write(buffer, 0, read);
            } else {
                return;
            }
        }
    }
}
