/*
 * Tests whether a path's file name ends in a given extension.
 */
package classes;

final class ResourcePaths {

    static boolean matchesName(String path, String extension) {
        // Only the text after the last '/' is tested, so "properties/" yields "" and fails. A path
        // with no '/' gets -1 + 1 = 0, which keeps the whole path.
        return path.substring(path.lastIndexOf('/') + 1).endsWith("." + extension);
    }
}
