package classes;

import java.io.InputStream;

/**
 * One entry of a resource archive; a folder's own entry ends with '/', as in a zip.
 */
final class ResourceEntry {

    final String path;
    final InputStream content;

    ResourceEntry(String path, InputStream content) {
        this.path = path;
        this.content = content;
    }

    boolean startsWith(String prefix) {
        return path.startsWith(prefix);
    }

    boolean endsWith(String suffix) {
        return path.endsWith(suffix);
    }

    // A folder entry has no content to merge.
    boolean isExcluded(String folder) {
        return path.endsWith("/") && path.startsWith(folder);
    }
}
