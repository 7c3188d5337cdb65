/*
 * Runs SonicMfContainerTool end to end against one DomainManagerStandIn JMX server, which is
 * started on a free loopback port before all tests and shared by them. Each test calls tool(),
 * which launches the tool as a separate java process and gathers its exit code, stdout and stderr
 * into a Run. Successful runs are checked by the OK lines on stdout; failures must exit with 1 and
 * print an "ERROR: " line on stderr. The restart test changes agent state on the shared server and
 * reads it back through the server's own MBeanServer.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the tool as its users do, in a child JVM, against the stand-in server from stubs/.
 */
class SonicMfContainerToolTest {
    /**
     * The server is started with this password, and the child receives it through
     * ESB_SONIC_PASSWORD.
     */
    private static final String PASSWORD = "secret";

    private static JMXConnectorServer server;
    private static String url;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed again so the registry
        // created by start can bind that port.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        // Two containers are in Dom1 and one is in Other, so the list test can check that
        // containers outside the domain are filtered out.
        server = DomainManagerStandIn.start(port, "Administrator", PASSWORD,
                new String[]{"Dom1.ctr1", "Dom1.ctr2", "Other.ctr3"});
        url = "tcp://localhost:" + port;
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    void listShowsOnlyTheDomainsContainers() throws Exception {
        // The domain is written "dom1" while the names use "Dom1"; the test still expects both
        // Dom1 containers, so the domain match ignores case, and the end line echoes the domain as
        // given.
        Run run = tool(PASSWORD, "list", "--domain", "dom1", "--url", url, "--user", "Administrator");
        assertEquals(0, run.exitCode, run.stderr);
        assertTrue(run.stdout.startsWith("OK:ContainerListBegin"), run.stdout);
        assertTrue(run.stdout.contains("CONTAINER=ctr1\n") && run.stdout.contains("CONTAINER=ctr2\n"), run.stdout);
        assertFalse(run.stdout.contains("ctr3"), run.stdout);
        // The limit -1 keeps trailing empty pieces, so the piece count minus one is the number of
        // occurrences; two occurrences give three pieces.
        assertEquals(2, run.stdout.split("CONTAINER=", -1).length - 1);
        assertTrue(run.stdout.contains("OK:ContainerListEnd count=2 domain=dom1 "), run.stdout);
    }

    @Test
    void validateReducesTheFullName() throws Exception {
        // The full MBean name is passed, and the output must name only ctr1.
        Run run = tool(PASSWORD, "validate", "--domain", "Dom1", "--container", "Dom1.ctr1:ID=AGENT",
                "--url", url, "--user", "Administrator");
        assertEquals(0, run.exitCode, run.stderr);
        assertTrue(run.stdout.startsWith("OK:ConnectionValidated container=ctr1 domain=Dom1 "), run.stdout);
    }

    @Test
    void restartStopsThenRestarts() throws Exception {
        // This is the agent MBean the tool must reach for container ctr2 in domain Dom1.
        ObjectName agent = new ObjectName("Dom1.ctr2:ID=AGENT");
        Run first = tool(PASSWORD, "restart", "--domain", "Dom1", "--container", "ctr2", "--url", url, "--user", "Administrator");
        assertEquals(0, first.exitCode, first.stderr);
        // On the first run the agent is running, so its stop succeeds and nothing is warned.
        assertFalse(first.stderr.contains("WARN:"), first.stderr);
        assertTrue(first.stdout.startsWith("OK:RestartInvoked path=MBean.restart container=ctr2 "), first.stdout);
        assertEquals("running", server.getMBeanServer().getAttribute(agent, "State"));

        // A container that is already down: its failed stop is only warned.
        server.getMBeanServer().invoke(agent, "stop", null, null);
        Run second = tool(PASSWORD, "restart", "--domain", "Dom1", "--container", "ctr2", "--url", url, "--user", "Administrator");
        assertEquals(0, second.exitCode, second.stderr);
        // The agent's stop throws IllegalStateException when the agent is already stopped; the
        // tool must report this as a warning, go on to restart, and still exit 0.
        assertTrue(second.stderr.contains("WARN: MBean.stop => java.lang.IllegalStateException"), second.stderr);
        assertTrue(second.stdout.startsWith("OK:RestartInvoked path=MBean.restart container=ctr2 "), second.stdout);
        assertEquals("running", server.getMBeanServer().getAttribute(agent, "State"));
    }

    @Test
    void badArgumentsEndInError() throws Exception {
        assertError(tool(PASSWORD), "Kein Befehl angegeben.");
        // "start" is not an accepted command, so the usage text is expected.
        assertError(tool(PASSWORD, "start", "--domain", "Dom1", "--url", url, "--user", "Administrator"), "Usage:");
        // This line and the next two each leave out one of domain, url and user.
        assertError(tool(PASSWORD, "list", "--url", url, "--user", "Administrator"), "domain, url und user sind Pflicht.");
        assertError(tool(PASSWORD, "list", "--domain", "Dom1", "--user", "Administrator"), "domain, url und user sind Pflicht.");
        assertError(tool(PASSWORD, "list", "--domain", "Dom1", "--url", url), "domain, url und user sind Pflicht.");
        assertError(tool(PASSWORD, "validate", "--domain", "Dom1", "--url", url, "--user", "Administrator"),
                "container ist Pflicht");
        assertError(tool(PASSWORD, "restart", "--domain", "Dom1", "--url", url, "--user", "Administrator"),
                "container ist Pflicht");
        // A null password removes the variable from the child's environment.
        assertError(tool(null, "list", "--domain", "Dom1", "--url", url, "--user", "Administrator"),
                "Das Sonic-Kennwort wurde nicht ueber ESB_SONIC_PASSWORD bereitgestellt.");
        assertError(tool(PASSWORD, "list", "--domain", "Dom1", "--url", url, "--user", "Administrator", "--timeout", "ten"),
                "java.lang.NumberFormatException");
    }

    @Test
    void serverErrorsEndInError() throws Exception {
        // The message names the ObjectName that the tool built from the domain and container, Dom1
        // plus nosuch giving Dom1.nosuch:ID=AGENT.
        assertError(tool(PASSWORD, "validate", "--domain", "Dom1", "--container", "nosuch", "--url", url, "--user", "Administrator"),
                "javax.management.InstanceNotFoundException: Dom1.nosuch:ID=AGENT");

        Run restart = tool(PASSWORD, "restart", "--domain", "Dom1", "--container", "nosuch", "--url", url, "--user", "Administrator");
        // Both stop and restart fail, so restart ends in an error that lists each attempt with its
        // exception.
        assertError(restart, "java.lang.IllegalStateException: Neustart fehlgeschlagen:\n"
                + "MBean.stop => javax.management.InstanceNotFoundException: Dom1.nosuch:ID=AGENT\n"
                + "MBean.restart => javax.management.InstanceNotFoundException: Dom1.nosuch:ID=AGENT\n");

        // The server's authenticator rejects the wrong password with a SecurityException.
        assertError(tool("wrong", "list", "--domain", "Dom1", "--url", url, "--user", "Administrator"),
                "java.lang.SecurityException: ");
    }

    private static void assertError(Run run, String expected) {
        assertEquals(1, run.exitCode, run.stderr);
        // This is a contains check, so the expected text may be just the start of the message.
        assertTrue(run.stderr.contains("ERROR: " + expected), run.stderr);
    }

    /** Runs the tool in a child JVM, with ESB_SONIC_PASSWORD set to the password or removed when it is null. */
    private static Run tool(String password, String... arguments) throws Exception {
        List<String> command = new ArrayList<String>();
        // Uses the java launcher of the JVM that is running the tests.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        // The class path is relative, so it is resolved against the working directory of the test
        // run.
        command.add("target/classes" + File.pathSeparator + "target/test-classes");
        command.add("SonicMfContainerTool");
        command.addAll(Arrays.asList(arguments));
        ProcessBuilder builder = new ProcessBuilder(command);
        // The variable is removed first so a value inherited from the test JVM's environment never
        // reaches the child.
        builder.environment().remove("ESB_SONIC_PASSWORD");
        if (password != null) {
            builder.environment().put("ESB_SONIC_PASSWORD", password);
        }
        File out = File.createTempFile("tool", ".out");
        File err = File.createTempFile("tool", ".err");
        // Output goes to temporary files rather than pipes, so the child cannot block on a full
        // pipe while waitFor waits.
        builder.redirectOutput(out).redirectError(err);
        Process process = builder.start();
        // waitFor returns false if the process is still alive after 60 seconds, which fails the
        // test.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the tool did not exit by itself");
        Run run = new Run();
        run.exitCode = process.exitValue();
        // Windows line ends are turned into \n so the assertions can use \n on any platform.
        run.stdout = new String(Files.readAllBytes(out.toPath()), Charset.defaultCharset()).replace("\r\n", "\n");
        run.stderr = new String(Files.readAllBytes(err.toPath()), Charset.defaultCharset()).replace("\r\n", "\n");
        out.delete();
        err.delete();
        return run;
    }

    /**
     * Holds the results of one run for the assertions.
     */
    private static final class Run {
        private int exitCode;
        private String stdout;
        private String stderr;
    }
}
