/*
 * Plain stand-in for the domain's management server, so the tool can be run and tested on
 * loopback. It serves one agent MBean per container, <Domain.Container>:ID=AGENT, over the JDK's
 * RMI connector, and accepts only the given user with the password from ESB_SONIC_PASSWORD.
 *
 * ESB_SONIC_PASSWORD=secret java -cp target/test-classes DomainManagerStandIn <port> <user> <Domain.Container>...
 */
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

public final class DomainManagerStandIn {

    public interface AgentMBean {
        String getState();

        void stop();

        void restart();
    }

    public static final class Agent implements AgentMBean {
        private final String container;
        private String state = "running";

        Agent(String container) {
            this.container = container;
        }

        public synchronized String getState() {
            return state;
        }

        public synchronized void stop() {
            if ("stopped".equals(state)) {
                throw new IllegalStateException(container + " is already stopped");
            }
            state = "stopped";
            System.out.println("STANDIN: " + container + " stopped");
        }

        public synchronized void restart() {
            state = "running";
            System.out.println("STANDIN: " + container + " restarted");
        }
    }

    public static void main(String[] arguments) throws Exception {
        String password = System.getenv("ESB_SONIC_PASSWORD");
        if (arguments.length < 3 || password == null) {
            System.err.println("Usage: ESB_SONIC_PASSWORD=... DomainManagerStandIn <port> <user> <Domain.Container>...");
            System.exit(2);
        }
        int port = Integer.parseInt(arguments[0]);
        start(port, arguments[1], password, Arrays.copyOfRange(arguments, 2, arguments.length));
        System.out.println("STANDIN: ready on tcp://localhost:" + port);
        // The exported connector keeps the JVM running until it is killed.
    }

    public static JMXConnectorServer start(int port, final String user, final String password, String[] containers)
            throws Exception {
        System.setProperty("java.rmi.server.hostname", "localhost");
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        for (int i = 0; i < containers.length; i++) {
            server.registerMBean(new Agent(containers[i]), new ObjectName(containers[i] + ":ID=AGENT"));
        }

        // The registry and the connector listen on loopback only.
        RMIServerSocketFactory loopback = new RMIServerSocketFactory() {
            public ServerSocket createServerSocket(int socketPort) throws java.io.IOException {
                return new ServerSocket(socketPort, 0, InetAddress.getLoopbackAddress());
            }
        };
        LocateRegistry.createRegistry(port, null, loopback);

        Map<String, Object> environment = new HashMap<String, Object>();
        environment.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
        environment.put(JMXConnectorServer.AUTHENTICATOR, new JMXAuthenticator() {
            public Subject authenticate(Object credentials) {
                if (credentials instanceof String[]) {
                    String[] pair = (String[]) credentials;
                    if (pair.length == 2 && user.equals(pair[0]) && password.equals(pair[1])) {
                        return new Subject();
                    }
                }
                throw new SecurityException("Authentication failed");
            }
        });
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
        JMXConnectorServer connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, environment, server);
        connectorServer.start();
        return connectorServer;
    }
}
