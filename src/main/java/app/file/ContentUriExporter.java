/*
 * Resolves a content URI to a file path through the resolver's DATA column. It then copies that
 * file into the app cache under a name built from the URI's last segment and the source extension.
 * An existing cache copy is reused unless forceRefresh is set. copyFile does the byte copy and
 * reports success as a boolean.
 */
package app.file;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentUriExporter {
    private final Context context;

    public ContentUriExporter(Context context) {
        this.context = context;
    }

    /**
     * Returns false without touching destFile when the source is missing, is not a regular file or
     * is unreadable. Any exception during the copy also gives false and may leave a partly written
     * destination.
     */
    public boolean copyFile(String srcFile, String destFile) {
        boolean copyResult = true;

        try {
            File srcF = new File(srcFile);
            if (!srcF.exists() || !srcF.isFile() || !srcF.canRead())
                return false;

            try (InputStream is = new FileInputStream(srcFile);
                 OutputStream os = new FileOutputStream(destFile)) {
                // Copies in 1024-byte chunks until read returns -1.
                byte[] buffer = new byte[1024];
                int length;
                while (-1 != (length = is.read(buffer))) {
                    os.write(buffer, 0, length);
                }
                is.close();
                os.flush();
                os.close();
            }
        } catch (Exception ex) {
            copyResult = false;
            ex.printStackTrace();
        }
        return copyResult;
    }

    /**
     * Only content URIs are resolved; other schemes, a null cursor and a row without a path give
     * null. The file path comes from the DATA column and is copied into the cache dir.
     */
    public String getPathFromUri(String uri, boolean forceRefresh) {
        Uri content = Uri.parse(uri);
        if (content.getScheme() != null && content.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            String path = null;
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = context.getContentResolver().query(content, proj, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    path = cursor.getString(column_index);
                    cursor.close();
                    // A provider may give no file path in the DATA column; that URI is unresolved.
                    if (path == null)
                        return null;

                    File cacheDir = context.getCacheDir();
                    // A URI ending in /42 with a source path ending in a.jpg gives 42.jpg in the
                    // cache dir. For a path with no dot, lastIndexOf returns -1, so the whole path
                    // becomes the extension.
                    String[] portions = uri.split("/");
                    String hash = portions[portions.length - 1];
                    String ext = path.substring(path.lastIndexOf(".") + 1);
                    String cacheFile = cacheDir + File.separator + hash + "." + ext;
                    Log.d("ContentToPath", "export: " + cacheFile);

                    File cacheF = new File(cacheFile);
                    if (cacheF.exists()) {
                        if (forceRefresh)
                            cacheF.delete();
                        else
                            return cacheFile;
                    }

                    // A failed copy returns an empty string, which differs from the null given for
                    // an unresolved URI.
                    if (copyFile(path, cacheFile))
                        return cacheFile;
                    else
                        return "";
                }
                // Reached with path still null when the cursor has no rows.
                return path;
            }
        }
        return null;
    }
}
