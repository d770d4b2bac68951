/*
 * Reads a resource archive and sends each entry through GlobalGradleProperties, then prints the
 * path of each entry that comes back non-null. The optional flag sets BuildOptions.rewriteXmx. The
 * archive stays open while entries are applied, and the merged properties file is written only at
 * close, after every entry has been applied.
 */
package classes;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class Main {

    public static void main(String[] args) throws IOException {
        // The flag counts only as the first of exactly two arguments, so "x A.zip" leaves it
        // false.
        boolean rewriteXmx = args.length == 2 && args[0].equals("--rewrite-xmx");
        // Two arguments without the flag fail here, because the expected count is then 1.
        if (args.length != (rewriteXmx ? 2 : 1)) {
            System.err.println("usage: java -cp target/classes classes.Main [--rewrite-xmx] RESOURCES.zip");
            System.exit(1);
        }
        // The archive path is always the last argument.
        try (ZipFile zip = new ZipFile(args[args.length - 1])) {
            GlobalGradleProperties global = new GlobalGradleProperties(new BuildOptions(rewriteXmx));
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry zipEntry = entries.nextElement();
                ResourceEntry entry = global.apply(
                        new ResourceEntry(zipEntry.getName(), zip.getInputStream(zipEntry)));
                // A null result means the entry was consumed rather than passed on.
                if (entry != null) {
                    System.out.println(entry.path);
                }
            }
            // Closing last writes the merged ~/.gradle/gradle.properties.
            global.close();
        }
    }
}
