/*
 * Runs one of three commands (list, validate or restart) against container agent MBeans, through a
 * connector client whose classes are loaded by name at run time, so every client call goes through
 * reflection. main parses options with Args, checks the required ones, opens the connection with
 * connect, runs the chosen command and then always calls disconnect. Results go to standard output
 * as lines starting with "OK:", while progress, warnings and errors go to standard error. Any
 * failure ends in fail, which prints an ERROR line and exits with status 1.
 */
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Set;

import javax.management.ObjectName;
import javax.management.QueryExp;

public final class SonicMfContainerTool {
    /**
     * Printed at startup and repeated as tool=... in every OK line.
     */
    public static final String TOOL_VERSION = "2026-07-29-validate-restart-list";

    public static void main(String[] arguments) {
        info("ToolVersion=" + TOOL_VERSION);

        try {
            // Args.parse exits on its own when no arguments are given; a non-numeric --timeout
            // throws NumberFormatException, which ends up in the catch below.
            Args args = Args.parse(arguments);
            if (!"validate".equals(args.command)
                    && !"restart".equals(args.command)
                    && !"list".equals(args.command)) {
                fail("Usage: SonicMfContainerTool <validate|restart|list> --domain D --url U --user U [--container C] [--timeout SEC]");
                return;
            }

            if (isBlank(args.domain) || isBlank(args.url) || isBlank(args.user)) {
                fail("domain, url und user sind Pflicht.");
                return;
            }

            // list queries all agents of the domain, so only validate and restart need a
            // container.
            boolean needsContainer = "validate".equals(args.command) || "restart".equals(args.command);
            if (needsContainer && isBlank(args.container)) {
                fail("container ist Pflicht fuer validate/restart.");
                return;
            }

            if (isBlank(args.password)) {
                fail("Das Sonic-Kennwort wurde nicht ueber ESB_SONIC_PASSWORD bereitgestellt.");
                return;
            }

            // Five-second floor: the default 60 gives 60000 ms, --timeout 2 gives 2000, raised to
            // 5000, and zero or negative values also give 5000; multiplying by 1000L keeps the
            // product in long, so large values don't overflow int.
            long timeoutMs = Math.max(5000L, args.timeoutSec * 1000L);
            Object connection = connect(args.url, args.user, args.password, timeoutMs);
            try {
                if ("list".equals(args.command)) {
                    listContainers(connection, args.domain);
                } else if ("validate".equals(args.command)) {
                    validateConnection(connection, args.domain, args.container);
                } else {
                    restart(connection, args.domain, args.container);
                }
            } finally {
                // Runs whether the command returned or threw; disconnect swallows its own errors,
                // so it cannot replace the command's exception.
                disconnect(connection);
            }
        } catch (Throwable e) {
            // Reports the innermost cause, which unwraps InvocationTargetException from the
            // reflective calls down to the exception the client itself raised.
            Throwable root = rootOf(e);
            String message = root.getMessage();
            if (message == null) {
                message = "(keine Detailmeldung)";
            }
            fail(root.getClass().getName() + ": " + message);
        }
    }

    /**
     * Asks for every MBean name in any domain whose key list is exactly ID=AGENT, then keeps those
     * whose canonical name starts with the domain plus a dot (ignoring case) and prints the text
     * between that prefix and the colon. For domain D, "D.ct1:ID=AGENT" gives CONTAINER=ct1 and
     * "D.a.b:ID=AGENT" gives CONTAINER=a.b.
     */
    private static void listContainers(Object connection, String domain) throws Exception {
        Method queryNames = findMethod(connection.getClass(), "queryNames", new Class[]{ObjectName.class, QueryExp.class});
        if (queryNames == null) {
            throw new IllegalStateException("queryNames(ObjectName, QueryExp) wurde nicht gefunden.");
        }

        ObjectName pattern = new ObjectName("*:ID=AGENT");
        // A null QueryExp adds no filter beyond the pattern.
        Object result = queryNames.invoke(connection, pattern, null);
        if (!(result instanceof Set)) {
            throw new IllegalStateException("queryNames lieferte kein Set.");
        }

        Set<?> names = (Set<?>) result;
        String prefix = domain + ".";
        int count = 0;
        System.out.println("OK:ContainerListBegin");
        for (Object item : names) {
            if (!(item instanceof ObjectName)) {
                continue;
            }
            String canonical = ((ObjectName) item).getCanonicalName();
            if (canonical == null || !canonical.regionMatches(true, 0, prefix, 0, prefix.length())) {
                continue;
            }
            int idStart = canonical.indexOf(':');
            // A colon right after the prefix, as in "D.:ID=AGENT", leaves an empty container part
            // and is skipped.
            if (idStart <= prefix.length()) {
                continue;
            }
            String container = canonical.substring(prefix.length(), idStart);
            if (isBlank(container)) {
                continue;
            }
            System.out.println("CONTAINER=" + container.trim());
            count++;
        }
        // count holds only the CONTAINER lines actually printed, so it can be smaller than the set
        // returned by queryNames.
        System.out.println("OK:ContainerListEnd count=" + count
                + " domain=" + domain
                + " tool=" + TOOL_VERSION);
        System.out.flush();
    }

    /**
     * Puts the URL and default credentials into a Hashtable, wraps it in the address object,
     * creates the client, applies setTimeout where present, then calls connect. A two-parameter
     * connect gets the address plus the timeout converted by boxTimeout; a one-parameter connect
     * gets only the address.
     */
    private static Object connect(String url, String user, String password, long timeoutMs) throws Exception {
        Hashtable props = new Hashtable();
        props.put("ConnectionURLs", url);
        props.put("DefaultUser", user);
        props.put("DefaultPassword", password);

        Class addressClass = Class.forName("com.sonicsw.mf.jmx.client.JMSConnectorAddress");
        Constructor addressCtor = addressClass.getConstructor(Hashtable.class);
        Object address = addressCtor.newInstance(props);

        Class clientClass = Class.forName("com.sonicsw.mf.jmx.client.JMSConnectorClient");
        Object client = clientClass.getConstructor().newInstance();
        trySetTimeout(client, timeoutMs);

        Method connect = findConnect(clientClass);
        if (connect == null) {
            throw new IllegalStateException("JMSConnectorClient.connect(...) wurde nicht gefunden.");
        }

        Class[] parameterTypes = connect.getParameterTypes();
        if (parameterTypes.length == 2) {
            connect.invoke(client, new Object[]{address, boxTimeout(parameterTypes[1], timeoutMs)});
        } else {
            connect.invoke(client, new Object[]{address});
        }
        return client;
    }

    /**
     * Succeeds only if getMBeanInfo returns a non-null result for the agent name; any exception
     * from that call propagates to main and is reported there.
     */
    private static void validateConnection(Object connection, String domain, String container) throws Exception {
        String shortContainer = shortContainer(container);
        // shortContainer reduces the argument first, so both "D.ct1:ID=AGENT" and "ct1" give
        // D.ct1:ID=AGENT for domain D.
        ObjectName agent = new ObjectName(domain + "." + shortContainer + ":ID=AGENT");
        info("ValidatingObjectName=" + agent);

        Method getMBeanInfo = findMethod(connection.getClass(), "getMBeanInfo", new Class[]{ObjectName.class});
        if (getMBeanInfo == null) {
            throw new IllegalStateException("getMBeanInfo(ObjectName) wurde nicht gefunden.");
        }

        Object info = getMBeanInfo.invoke(connection, new Object[]{agent});
        if (info == null) {
            throw new IllegalStateException("Die Container-MBean konnte nicht gelesen werden.");
        }

        System.out.println("OK:ConnectionValidated container=" + shortContainer + " domain=" + domain + " tool=" + TOOL_VERSION);
        System.out.flush();
    }

    /**
     * Calls stop and then restart on the agent; a failure of either is warned and recorded in
     * failures, and an OK line with path=MBean.restart is printed only once restart returns.
     */
    private static void restart(Object connection, String domain, String container) throws Exception {
        String shortContainer = shortContainer(container);
        ObjectName agent = new ObjectName(domain + "." + shortContainer + ":ID=AGENT");
        info("ObjectName=" + agent);

        StringBuffer failures = new StringBuffer();

        // Operationen der Reihe nach versuchen; ein fehlgeschlagenes stop wird nur gewarnt,
        // erst ein erfolgreiches restart beendet die Schleife.
        String[] operations = new String[]{"stop", "restart"};
        for (int i = 0; i < operations.length; i++) {
            String operation = operations[i];
            try {
                info("Trying MBean.invoke(" + operation + ")");
                invokeNoArgs(connection, agent, operation);
                // A stop alone leaves the container down, so the loop goes on to restart.
                if ("stop".equals(operation)) {
                    continue;
                }
                // The OK line is printed only after restart returned without throwing, and the
                // return ends the restart at once.
                okRestart("MBean." + operation, shortContainer, domain);
                return;
            } catch (Throwable e) {
                Throwable root = rootOf(e);
                // root.getMessage() may be null, which then appears as the text "null".
                String detail = "MBean." + operation + " => " + root.getClass().getName() + ": " + root.getMessage();
                warn(detail);
                failures.append(detail).append('\n');
            }
        }

        // Reached only when restart failed. The message lists each failure on its own line
        // in the order tried.
        throw new IllegalStateException("Neustart fehlgeschlagen:\n" + failures.toString());
    }

    /**
     * Uses the MBeanServer-style invoke(ObjectName, String, Object[], String[]); passing null for
     * both params and signature calls an operation without arguments.
     */
    private static void invokeNoArgs(Object connection, ObjectName agent, String operation) throws Exception {
        Method invoke = findMethod(connection.getClass(), "invoke",
                new Class[]{ObjectName.class, String.class, Object[].class, String[].class});
        if (invoke == null) {
            throw new IllegalStateException("invoke(...) wurde nicht gefunden.");
        }
        invoke.invoke(connection, new Object[]{agent, operation, null, null});
    }

    private static void okRestart(String path, String container, String domain) {
        System.out.println("OK:RestartInvoked path=" + path
                + " container=" + container
                + " domain=" + domain
                + " tool=" + TOOL_VERSION);
        System.out.flush();
    }

    /**
     * Only a public no-argument disconnect is tried; if none exists, or the call throws, nothing
     * happens.
     */
    private static void disconnect(Object connection) {
        try {
            Method disconnect = findMethod(connection.getClass(), "disconnect", new Class[0]);
            if (disconnect != null) {
                disconnect.invoke(connection, new Object[0]);
            }
        } catch (Throwable ignored) {
            // Disconnect ist nur Aufraeumen.
        }
    }

    /**
     * Only a public setTimeout(long) is looked up; a client without one keeps its own timeout.
     */
    private static void trySetTimeout(Object connection, long timeoutMs) {
        try {
            Method setTimeout = findMethod(connection.getClass(), "setTimeout", new Class[]{long.class});
            if (setTimeout != null) {
                setTimeout.invoke(connection, Long.valueOf(timeoutMs));
            }
        } catch (Throwable ignored) {
            // Timeout setzen ist optional.
        }
    }

    /**
     * Returns the first public method named connect with one or two parameters, in the order
     * getMethods lists them, which Java does not define; any other overloads are ignored.
     */
    private static Method findConnect(Class clientClass) {
        Method[] methods = clientClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            if (!"connect".equals(method.getName())) {
                continue;
            }
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == 1 || parameterTypes.length == 2) {
                return method;
            }
        }
        return null;
    }

    /**
     * getMethod sees public methods only, inherited ones included; returning null lets each caller
     * throw its own message.
     */
    private static Method findMethod(Class type, String name, Class[] parameterTypes) {
        try {
            return type.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * For an int or Integer parameter the timeout becomes whole seconds, rounded down with a floor
     * of 1 and capped at Integer.MAX_VALUE: 60000 ms gives 60 and 500 ms would give 1. Any other
     * type receives the milliseconds as a Long.
     */
    private static Object boxTimeout(Class parameterType, long timeoutMs) {
        if (parameterType == int.class || parameterType == Integer.class) {
            long seconds = Math.max(1L, timeoutMs / 1000L);
            if (seconds > Integer.MAX_VALUE) {
                seconds = Integer.MAX_VALUE;
            }
            return Integer.valueOf((int) seconds);
        }
        return Long.valueOf(timeoutMs);
    }

    /**
     * Trims, drops everything from the first colon (when it isn't at the start), then keeps what
     * follows the last dot unless that dot ends the string. " D.ct1:ID=AGENT " gives ct1, "ct1"
     * stays ct1, and "ct1." stays ct1.
     */
    private static String shortContainer(String value) {
        String result = value.trim();
        int colon = result.indexOf(':');
        if (colon > 0) {
            result = result.substring(0, colon);
        }
        int dot = result.lastIndexOf('.');
        if (dot >= 0 && dot < result.length() - 1) {
            result = result.substring(dot + 1);
        }
        return result;
    }

    private static Throwable rootOf(Throwable value) {
        Throwable current = value;
        // Stops at the first exception without a cause, or at one that names itself as its own
        // cause.
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    private static boolean isBlank(String value) {
        // Whitespace-only strings count as blank, as does null.
        return value == null || value.trim().length() == 0;
    }

    private static void info(String message) {
        System.err.println("INFO: " + message);
    }

    private static void warn(String message) {
        System.err.println("WARN: " + message);
    }

    private static void fail(String message) {
        System.err.println("ERROR: " + message);
        // Ends the process at once, so no statement after a call to fail runs.
        System.exit(1);
    }

    /**
     * Holds the parsed options; timeoutSec stays 60 unless --timeout is given.
     */
    private static final class Args {
        private String command;
        private String domain;
        private String url;
        private String user;
        private String password;
        private String container;
        private int timeoutSec = 60;

        /**
         * The first argument is the command; the rest are read as option/value pairs. Unknown
         * options and an option at the end with no value are skipped, a repeated option keeps its
         * last value, and no value is checked here; main does the checking.
         */
        private static Args parse(String[] arguments) {
            Args result = new Args();
            if (arguments == null || arguments.length == 0) {
                fail("Kein Befehl angegeben.");
            }

            result.command = arguments[0];
            // The password comes only from the environment, never from an option.
            result.password = System.getenv("ESB_SONIC_PASSWORD");

            for (int i = 1; i < arguments.length; i++) {
                String key = arguments[i];
                if ("--domain".equals(key) && i + 1 < arguments.length) {
                    i++;
                    result.domain = arguments[i];
                } else if ("--url".equals(key) && i + 1 < arguments.length) {
                    i++;
                    result.url = arguments[i];
                } else if ("--user".equals(key) && i + 1 < arguments.length) {
                    i++;
                    result.user = arguments[i];
                } else if ("--container".equals(key) && i + 1 < arguments.length) {
                    i++;
                    result.container = arguments[i];
                } else if ("--timeout".equals(key) && i + 1 < arguments.length) {
                    i++;
                    result.timeoutSec = Integer.parseInt(arguments[i]);
                }
            }
            return result;
        }
    }
}
