package classes;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.function.UnaryOperator;

final class GlobalGradleProperties implements Closeable, UnaryOperator<ResourceEntry> {

    /**
     * Digits that replace the heap size inside any `Xmx<digits>g` value, so "-Xmx16g -Dx=1"
     * becomes "-Xmx4g -Dx=1".
     */
    private static final String xmxGigabytes = "4";

    /**
     * Collects the Java home, the existing file's settings and the merged entries; close writes
     * the whole set back.
     */
    private final Properties properties = new Properties();
    /**
     * Runs before the constructor body; null means close writes nothing.
     */
    private File propertiesFile = createPropertiesFile();
    private final boolean rewriteXmx;

    GlobalGradleProperties(BuildOptions buildOptions) {
        rewriteXmx = buildOptions.rewriteXmx;

        // The Java home is put before the file loads, so an `org.gradle.java.home` already in the
        // file wins over the current JVM's value.
        if (propertiesFile != null
                // save jdk location
                && setJavaHome(properties)) {
            // restore any previous properties; a file that does not load in full is not
            // rewritten, so the settings after a bad line are not lost
            if (!loadFile(propertiesFile, properties)) {
                propertiesFile = null;
            }
        }
    }

    private static boolean setJavaHome(Properties to) {
        try {
            to.put("org.gradle.java.home", System.getProperty("java.home"));
            return true;
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * True only when the whole file parses; open, read and permission failures all give false.
     */
    private static boolean loadFile(File file, Properties to) {
        try (FileInputStream input = new FileInputStream(file)) {
            return loadStream(input, to, false);
        } catch (IOException ignored) {
            return false;
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * When replaceXmx is set, the rewrite walks every entry in `to`, including ones loaded
     * earlier, not only this stream's. If a bad escape stops the load with
     * IllegalArgumentException, the lines before it stay in `to`.
     */
    private static boolean loadStream(InputStream input, Properties to, boolean replaceXmx) {
        try {
            to.load(input);

            if (replaceXmx) {
                to.replaceAll((key, value) -> {
                    String property;
                    if (value instanceof String
                            && (property = (String) value).matches(".*Xmx\\d+g.*")) {
                        // The lookbehind and lookahead keep "Xmx" and "g" and swap only the
                        // digits.
                        return property.replaceAll("(?<=Xmx)\\d+(?=g)", xmxGigabytes);
                    }
                    return value;
                });
            }
            return true;
        } catch (IOException ignored) {
            return false;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    @Override
    public final void close() {
        if (propertiesFile == null) {
            return;
        }
        // The boolean result is ignored, so a failed write is silent.
        storeFile(propertiesFile, properties, "Global Gradle Properties");
    }

    private static boolean storeFile(File file, Properties from, String comments) {
        try (FileOutputStream output = new FileOutputStream(file)) {
            from.store(output, comments);
            return true;
        } catch (IOException ignored) {
            return false;
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * Creates the `.gradle` folder and an empty properties file when missing; any failure gives
     * null.
     */
    private static File createPropertiesFile() {
        try {
            File user = new File(System.getProperty("user.home"), ".gradle");
            if (!user.exists() && !user.mkdir()) {
                return null;
            }
            File preferences = new File(user, "gradle.properties");
            if (preferences.exists() || preferences.createNewFile()) {
                return preferences;
            }
            return null;
        } catch (IOException ignored) {
            return null;
        } catch (SecurityException ignored) {
            return null;
        }
    }

    /**
     * Merges properties entries into the global properties and drops them from the output;
     * other entries pass through unless Xmx rewriting is enabled.
     */
    @Override
    public final ResourceEntry apply(ResourceEntry entry) {
        boolean propertiesEntry = entry.endsWith(".properties")
                || entry.startsWith("properties/");
        // Checked first, so an excluded entry is dropped even when it is a properties entry.
        if (entry.isExcluded("properties/")) {
            return null;
        } else if (propertiesEntry) {
            // Only entries matching the name "properties" are merged, but every properties entry
            // is dropped from the output.
            if (ResourcePaths.matchesName(entry.path, "properties")) {
                loadStream(entry.content, properties, rewriteXmx);
            }
            return null;
        } else if (rewriteXmx) {
            return null;
        }
        return entry;
    }
}
