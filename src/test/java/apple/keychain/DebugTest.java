/*
 * Checks what Debug writes to System.err by swapping in an in-memory stream before each test and
 * putting the real one back afterwards, together with the two static trace flags the tests switch
 * on. Thread-name prefixing and ignored-exception output are tested in this process. Debug.fatal
 * ends its process, so it runs in a child JVM whose merged output and exit status the test reads.
 */
package apple.keychain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DebugTest {
    /**
     * Captured when the instance is built, before captureErr swaps System.err, so restore can put
     * back the real stream.
     */
    private final PrintStream realErr = System.err;
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @BeforeEach
    void captureErr() {
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void restore() {
        System.setErr(realErr);
        // The flags are static and shared by all tests, so they are reset here to leave tracing
        // off for whatever runs next.
        KeychainGlobals.TraceThreads = false;
        KeychainGlobals.TraceIgnoredExceptions = false;
    }

    @Test
    void threadNamePrefixOnlyWithTraceThreads() {
        String nl = System.lineSeparator();
        Debug.println("plain");
        KeychainGlobals.TraceThreads = true;
        Debug.println("traced");

        // The flag is read on each call, so only the second line gets the current thread's name
        // and ": " in front of it.
        assertEquals("plain" + nl + Thread.currentThread().getName() + ": traced" + nl, err.toString());
    }

    @Test
    void ignoredExceptionPrintsOnlyWithItsFlag() {
        Debug.ignoredException(new IllegalStateException("hidden"));
        // With the flag off, nothing at all is written.
        assertEquals("", err.toString());

        KeychainGlobals.TraceIgnoredExceptions = true;
        Debug.ignoredException(new IllegalStateException("shown"));
        assertTrue(err.toString().contains("### Ignored Throwable"));
        assertTrue(err.toString().contains("IllegalStateException: shown"));
    }

    @Test
    void fatalPrintsMessageAndStackAndExits() throws Exception {
        // Launches the same JVM's java binary with the same class path, so the child can load
        // Debug and Fatal.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // redirectErrorStream merges the child's stderr into the stream read below, so one read
        // gets both the message and the stack trace.
        Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                Fatal.class.getName()).redirectErrorStream(true).start();
        // Reading to the end before waitFor keeps the child from blocking on a full pipe.
        String out = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(255, child.waitFor());
        assertTrue(out.contains("Fatal error: stop here"), out);
        assertTrue(out.contains("at apple.keychain.Debug.fatal"), out);
    }

    /** Started in the child JVM. */
    static class Fatal {
        public static void main(String[] args) {
            Debug.fatal("stop here");
        }
    }
}
