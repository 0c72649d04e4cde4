package apple.keychain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Global macro-like flags, most of these are just debugging flags.
 *
 */

public class KeychainGlobals {
    public static boolean TraceSecurity       = false;
    public static boolean TraceStartup        = false;
    public static boolean TraceThreads        = false;
    public static boolean TraceCertificates   = false;

    // for debugging / tracing code that parses CDP information
    public static boolean TraceCDPParsing     = false;

    /** report caught but ignored exceptions */
    public static boolean TraceIgnoredExceptions = false;

    public static boolean RedirectOutput      = true;

    private static String getProperty(String key) {
        return System.getProperty(key);
    }

    // Applies the option file and every -XX:option argument that precedes
    // the first non-option argument; returns the remaining arguments.
    public static String[] parseOptions(String[] argsArray) {
        // Options from the option file are applied first.
        readOptionFile();

        ArrayList args = new ArrayList();
        int pos = 0;
        boolean done = false;
        // Options are taken only until the first argument not starting with "-":
        // ["-XX:+TraceStartup", "app", "-XX:+TraceThreads"] sets TraceStartup and returns ["app",
        // "-XX:+TraceThreads"]. Other "-" arguments are kept and don't end parsing.
        while (pos < argsArray.length) {
            String option = argsArray[pos++];
            // Parse options.
            if (option.startsWith("-XX:") && !done) {
                parseOption(option.substring(4), false);
            } else {
                args.add(option);
            }
            if (!option.startsWith("-")) {
                done = true;
            }
        }
        String[] newargs = new String[args.size()];
        return (String[])args.toArray(newargs);
    }

    /**
     * Reads apple.keychain.debug.0, .1 and so on, stopping at the first missing index, so a gap
     * hides later entries. Only x or Trace keys are accepted.
     */
    public static void getDebugOptionsFromProperties(Properties props) {
        String option;
        for (int i = 0;
             (option = props.getProperty("apple.keychain.debug." + i)) != null;
             i++) {
            parseOption(option, true);
        }
    }

    private static void parseOption(String option, boolean restricted) {
        String key = null;
        String value = null;
        // Splits at the first '='; without one, value stays null.
        int i = option.indexOf('=');
        if (i == -1) {
            key = option;  // no '=' sets key, value remains null
        } else {
            key = option.substring(0, i);
            value = option.substring(i+1);
        }
        // A leading + or - sets value to "true" or "false", overriding any "=value":
        // "+TraceThreads" gives TraceThreads=true.
        if (key.length() > 0 && (key.startsWith("-") || key.startsWith("+"))) {
            key = key.substring(1);
            value = (option.startsWith("+")) ? "true" : "false";
        }
        // restricted mode only accepts keys starting with "x" or "Trace"
        if (restricted && !key.startsWith("x") && !key.startsWith("Trace")) {
            key = null;
        }

        if (key != null && setOption(key, value)) {
            // Option accepted.
            System.out.println("# Option: " + key + "=" + value);
        } else {
            // Ignoring option.
            System.out.println("# Ignoring option: " + option);
        }
    }

    /**
     * Sets a declared field of this class by exact name. Returns false for a missing, non-static
     * or final field, or an unsupported type. A boolean gets false for anything but "true" in any
     * case, including null; unparsable numeric text throws out of here.
     */
    private static boolean setOption(String key, String value) {
        try {
            // find static field of this.class with key as name
            Field f = KeychainGlobals.class.getDeclaredField(key);
            // if it's not static then forget it
            int modifiers = f.getModifiers();
            if ((modifiers & Modifier.STATIC) == 0) {
                return false;
            }
            // find its type
            Class type = f.getType();
            // assign the parsed value according to the field type
            if (type == String.class) {
                f.set(null, value);
            } else if (type == boolean.class) {
                f.setBoolean(null, Boolean.parseBoolean(value));
            } else if (type == int.class) {
                f.setInt(null, Integer.parseInt(value));
            } else if (type == float.class) {
                f.setFloat(null, Float.parseFloat(value));
            } else if (type == double.class) {
                f.setDouble(null, Double.parseDouble(value));
            } else if (type == long.class) {
                f.setLong(null, Long.parseLong(value));
            } else {
                return false;
            }
        } catch (IllegalAccessException iae) {
            return false;
        } catch (NoSuchFieldException nsfe) {
            return false;
        }
        return true;
    }

    // Reads .javaawtrc from the current directory, or else .javawsrc from the
    // user's home directory, and applies each entry as an option.
    private static void readOptionFile() {
        // Only the first file found is read, and its entries are applied unrestricted, in no
        // defined order.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(".javaawtrc");
        } catch (FileNotFoundException fnfe) {
            try {
                fis = new FileInputStream(getProperty("user.home") +
                                          File.separator + ".javawsrc");
            } catch (FileNotFoundException fnfe1) {
                return;
            }
        }
        try {
            Properties props = new Properties();
            props.load(fis);
            // Each property file entry is parsed as an option of the form key=value.
            Enumeration enums = props.propertyNames();
            while (enums.hasMoreElements()) {
                String key = (String) enums.nextElement();
                String value = props.getProperty(key);
                // Rejoining as key=value lets +Name entries work: "+TraceThreads" with an empty
                // value becomes "+TraceThreads=" and sets true.
                parseOption(key + "=" + value, false);
            }
        } catch (IOException ioe) {
            return;
        } finally {
            try {
                fis.close();
            } catch (IOException ioe) {
            }
        }
    }
}
