package app.assetpack;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts names shaped "<prefix>-....apk", so "base" matches "base-master.apk" but not "base.apk".
 */
public final class ApkNameFilter implements FilenameFilter {
    public final String prefix;

    public ApkNameFilter(String str) {
        this.prefix = str;
    }

    @Override
    public final boolean accept(File file, String str) {
        return str.startsWith(String.valueOf(this.prefix).concat("-")) && str.endsWith(".apk");
    }
}
