/*
 * Checks how KeychainGlobals sets its static flags from three sources: -XX: command-line options,
 * a .javawsrc file in the home folder, and numbered debug properties. Before each test, user.home
 * points at a fresh temporary folder, so only the option files these tests write are seen.
 * Afterwards the real home is restored and all five flags go back to the values these tests treat
 * as defaults.
 */
package apple.keychain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeychainGlobalsTest {
    @TempDir
    Path home;
    /**
     * Read at construction, before useTempHome replaces it.
     */
    private final String realHome = System.getProperty("user.home");

    @BeforeEach
    void useTempHome() {
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restore() {
        System.setProperty("user.home", realHome);
        KeychainGlobals.TraceStartup = false;
        KeychainGlobals.TraceThreads = false;
        KeychainGlobals.TraceCertificates = false;
        KeychainGlobals.TraceIgnoredExceptions = false;
        KeychainGlobals.RedirectOutput = true;
    }

    @Test
    void optionsBeforeFirstArgumentAreApplied() {
        // Options are read only up to the first argument without the -XX: prefix ("-v"). The forms
        // +Name, Name=true and -Name set a flag true, true and false, and an unknown name is
        // skipped without error. The later "-XX:+TraceThreads" is returned untouched, so
        // TraceThreads stays false.
        String[] rest = KeychainGlobals.parseOptions(new String[] {"-XX:+TraceStartup",
            "-XX:TraceCertificates=true", "-XX:-RedirectOutput", "-XX:NoSuchOption=1", "-v", "app",
            "-XX:+TraceThreads"});

        assertArrayEquals(new String[] {"-v", "app", "-XX:+TraceThreads"}, rest);
        assertTrue(KeychainGlobals.TraceStartup);
        assertTrue(KeychainGlobals.TraceCertificates);
        assertFalse(KeychainGlobals.RedirectOutput);
        assertFalse(KeychainGlobals.TraceThreads);
    }

    @Test
    void optionFileInHomeIsApplied() throws Exception {
        // The file uses the same forms without the -XX: prefix, and an unknown name there is
        // skipped too.
        Files.writeString(home.resolve(".javawsrc"), "+TraceThreads\nTraceStartup=true\nNoSuchOption=1\n");

        assertArrayEquals(new String[0], KeychainGlobals.parseOptions(new String[0]));
        assertTrue(KeychainGlobals.TraceThreads);
        assertTrue(KeychainGlobals.TraceStartup);
    }

    @Test
    void debugPropertiesStopAtGapAndTakeOnlyTraceKeys() {
        Properties props = new Properties();
        props.setProperty("apple.keychain.debug.0", "+TraceThreads");
        props.setProperty("apple.keychain.debug.1", "-RedirectOutput");
        props.setProperty("apple.keychain.debug.2", "TraceStartup=true");
        // Index 3 is missing, so reading stops after index 2 and this entry is never seen.
        props.setProperty("apple.keychain.debug.4", "+TraceCertificates");

        KeychainGlobals.getDebugOptionsFromProperties(props);

        assertTrue(KeychainGlobals.TraceThreads);
        // Stays true because the properties set only Trace flags, so "-RedirectOutput" is ignored.
        assertTrue(KeychainGlobals.RedirectOutput);
        assertTrue(KeychainGlobals.TraceStartup);
        assertFalse(KeychainGlobals.TraceCertificates);
    }
}
