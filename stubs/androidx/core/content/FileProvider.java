// Stand-in for androidx's FileProvider (androidx is not on Maven Central): the roots it shares,
// "files" and "cache", as canonical folders.
package androidx.core.content;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FileProvider {

    public static ProviderConfig getPathStrategy(Context context, String authority, int resourceId) {
        Map<String, File> roots = new LinkedHashMap<>();
        try {
            roots.put("files", context.getFilesDir().getCanonicalFile());
            roots.put("cache", context.getCacheDir().getCanonicalFile());
        } catch (IOException error) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + authority, error);
        }
        return new ProviderConfig(authority, roots);
    }

    public static String removeTrailingSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
