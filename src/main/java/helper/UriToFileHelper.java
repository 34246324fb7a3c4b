/*
 * Turns a Flutter method-channel call into a file path. The method name and the URI scheme are
 * checked first, then the copy is delegated, and every branch ends in exactly one call on result.
 */
package helper;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import app.file.ContentUriExporter;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Answers "fromUri" {uriString} on the uri_to_file channel: a content URI's file is copied into the cache dir by
 * ContentUriExporter and its path returned; other schemes are URI_NOT_SUPPORTED, a failed copy IO_EXCEPTION.
 */
public class UriToFileHelper implements MethodChannel.MethodCallHandler {
    private final Context context;

    public UriToFileHelper(Context context) {
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!"fromUri".equals(call.method)) {
            result.notImplemented();
            return;
        }
        String uriString = call.argument("uriString");
        // A null argument and a URI with no scheme both end here: getScheme then returns null, and
        // equals(null) is false.
        if (uriString == null || !ContentResolver.SCHEME_CONTENT.equals(Uri.parse(uriString).getScheme())) {
            result.error("URI_NOT_SUPPORTED", "Uri not supported", null);
            return;
        }
        String path;
        try {
            // The true flag is passed through as ContentUriExporter defines it. A RuntimeException
            // from the copy is folded into the same null path as a failed copy.
            path = new ContentUriExporter(context).getPathFromUri(uriString, true);
        } catch (RuntimeException e) {
            path = null;
        }
        // An empty path counts as a failure too, so the caller only ever receives a non-empty
        // path.
        if (path == null || path.isEmpty()) {
            result.error("IO_EXCEPTION", "Unable to copy the file of " + uriString, null);
        } else {
            result.success(path);
        }
    }
}
