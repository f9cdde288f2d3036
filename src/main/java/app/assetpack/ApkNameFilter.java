/*
 * Accepts file names that start with the prefix plus a hyphen and end in ".apk", e.g. "base-1.apk"
 * for prefix "base".
 */
package app.assetpack;

import java.io.File;
import java.io.FilenameFilter;

public final class ApkNameFilter implements FilenameFilter {
    public final String prefix;

    public ApkNameFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final boolean accept(File dir, String name) {
        return name.startsWith(this.prefix + "-") && name.endsWith(".apk");
    }
}
