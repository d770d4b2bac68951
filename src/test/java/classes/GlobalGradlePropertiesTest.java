/*
 * Checks GlobalGradleProperties against a temporary home folder. Each test writes a user
 * gradle.properties, applies entries, closes, and then reads the file back as Properties. The
 * tests expect user values to win and java home to be added. They also expect a malformed user
 * file to stay byte-identical and non-properties entries to pass through unchanged when rewriting
 * is off.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public final class GlobalGradlePropertiesTest {

    @Rule
    public final TemporaryFolder home = new TemporaryFolder();

    private File file;

    @Before
    public void setHome() {
        // Points user.home at the temporary folder, so the ~/.gradle/gradle.properties used by
        // close resolves there.
        System.setProperty("user.home", home.getRoot().getPath());
        file = new File(home.getRoot(), ".gradle/gradle.properties");
    }

    private static ResourceEntry entry(String path, String content) {
        // ISO-8859-1 matches what Properties.load(InputStream) decodes, so bytes round-trip.
        return new ResourceEntry(path,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1)));
    }

    private void writeUserFile(String userFile) throws IOException {
        // A single mkdir is enough, because the rule already created the root.
        file.getParentFile().mkdir();
        Files.write(file.toPath(), userFile.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Every entry passed here must be consumed, because a non-null result from apply fails the
     * test.
     */
    private Properties run(boolean rewriteXmx, String userFile, ResourceEntry... entries)
            throws IOException {
        writeUserFile(userFile);
        GlobalGradleProperties global = new GlobalGradleProperties(new BuildOptions(rewriteXmx));
        for (ResourceEntry entry : entries) {
            assertNull(global.apply(entry));
        }
        global.close();
        Properties merged = new Properties();
        try (FileInputStream input = new FileInputStream(file)) {
            merged.load(input);
        }
        return merged;
    }

    @Test
    public void mergesPropertiesEntriesKeepingUserValues() throws IOException {
        // Here readme.txt lacks the extension and "properties/" is a folder entry, so c and d must
        // be absent, while root-level app.properties still merges.
        Properties merged = run(false, "user=1\n",
                entry("properties/gradle.properties", "a=2"),
                entry("app.properties", "b=3"),
                entry("properties/readme.txt", "c=4"),
                entry("properties/", "d=5"));
        Properties expected = new Properties();
        expected.put("user", "1");
        expected.put("a", "2");
        expected.put("b", "3");
        expected.put("org.gradle.java.home", System.getProperty("java.home"));
        assertEquals(expected, merged);
    }

    @Test
    public void malformedUserFileIsNotRewritten() throws IOException {
        String userFile = "a=1\nbad=\\uZZZZ\nb=2\n";
        writeUserFile(userFile);
        GlobalGradleProperties global = new GlobalGradleProperties(new BuildOptions(false));
        assertNull(global.apply(entry("c.properties", "c=3")));
        global.close();
        assertEquals(userFile,
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void userJavaHomeWins() throws IOException {
        // The user's path overrides the running JVM's java.home.
        Properties merged = run(false, "org.gradle.java.home=/jdk\n");
        assertEquals("/jdk", merged.getProperty("org.gradle.java.home"));
    }

    @Test
    public void rewritesGigabyteXmxAndDropsOtherEntries() throws IOException {
        // "-Xmx2g" must become 4g while "-Xmx512m" stays unchanged. With rewriting on, src/A.java
        // must be consumed, returning null.
        Properties merged = run(true, "jvm=-Xmx2g -Dx=1\n",
                entry("a.properties", "small=-Xmx512m"),
                entry("src/A.java", ""));
        assertEquals("-Xmx4g -Dx=1", merged.getProperty("jvm"));
        assertEquals("-Xmx512m", merged.getProperty("small"));
    }

    @Test
    public void passesOtherEntriesThrough() {
        ResourceEntry source = entry("src/A.java", "");
        // With rewriting off, the very same object must come back.
        assertSame(source, new GlobalGradleProperties(new BuildOptions(false)).apply(source));
    }

    @Test
    public void malformedEntryDoesNotStopLaterOnes() throws IOException {
        // The malformed entry comes first, yet y from the later entry must still merge.
        Properties merged = run(false, "",
                entry("bad.properties", "x=\\uZZZZ"),
                entry("good.properties", "y=1"));
        assertEquals("1", merged.getProperty("y"));
    }
}
