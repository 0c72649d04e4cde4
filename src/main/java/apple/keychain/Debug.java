package apple.keychain;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Debug utility class to handle various types of output and controlling debugging of Keychain
 *
 */


public class Debug {

    /** Prints the msg string to System.err, prefixed with the thread name when threads are traced */
    public static synchronized void println(String msg) {
        String newmsg = msg;
        // With TraceThreads set, the thread name prefix tells apart interleaved output from
        // several threads.
        if (KeychainGlobals.TraceThreads) {
            newmsg = Thread.currentThread().getName() + ": " + msg;
        }
        System.err.println(newmsg);
    }

    /** Prints the msg string only if the given trace flag is set */
    public static synchronized void println(boolean subcategory, String msg) {
        if (subcategory) {
            println(msg);
        }
    }

    /** Like println(String), but without a line break */
    public static synchronized void print(String msg) {
        String newmsg = msg;
        if (KeychainGlobals.TraceThreads) {
            newmsg = Thread.currentThread().getName() + ": " + msg;
        }
        System.err.print(newmsg);
    }

    /** A fatal error occurred.  Print an error message and exit the VM */
    public static void fatal(String msg) {
        println("Fatal error: " + msg);
        dumpStack();
        // Never returns: the VM exits with status -1 after the message and stack trace.
        System.exit(-1);
    }

    /** report a caught but ignored Throwable */
    public static void ignoredException(Throwable t) {
        if (!KeychainGlobals.TraceIgnoredExceptions) {
            return;
        }

        println("### Ignored Throwable");
        // The trace is captured in memory so it goes out through println and gets the same thread
        // prefix as other output.
        OutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        t.printStackTrace(ps);
        println(baos.toString());
    }

    /** An unexpected path of control is being taken (line of code) */
    public static void shouldNotReachHere() {
        fatal("shouldNotReachHere");
    }

    /** A debugging aid.  Call this to mark something that
     *  has not been implemented yet.
     */
    public static void unimplemented() {
        fatal("unimplemented");
    }

    /**
     * Prints the current call stack straight to System.err, so it carries no thread prefix; the
     * trace includes this method's own frame.
     */
    public static void dumpStack() {
        (new Throwable()).printStackTrace(System.err);
    }
}
