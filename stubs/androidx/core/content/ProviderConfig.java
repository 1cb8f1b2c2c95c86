// Stand-in for androidx FileProvider's path strategy: its authority and its roots by name.
package androidx.core.content;

import java.io.File;
import java.util.Map;

public final class ProviderConfig {

    public final String authority;
    public final Map<String, File> roots;

    public ProviderConfig(String authority, Map<String, File> roots) {
        this.authority = authority;
        this.roots = roots;
    }
}
