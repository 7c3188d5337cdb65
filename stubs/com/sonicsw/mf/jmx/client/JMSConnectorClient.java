/*
 * Stand-in for the management framework's client (not served by any registry). It does the real
 * work with the JDK's JMX remote API over RMI: tcp://host:port is reached as the RMI connector
 * bound under "jmxrmi" in the registry on host:port.
 */
package com.sonicsw.mf.jmx.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JMSConnectorClient {
    private static final String SCHEME = "tcp://";

    private long timeoutMs = 60000L;
    private JMXConnector connector;

    public JMSConnectorClient() {
    }

    public void setTimeout(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void connect(JMSConnectorAddress address) throws Exception {
        String url = (String) address.properties.get("ConnectionURLs");
        if (url == null || !url.startsWith(SCHEME)) {
            throw new IllegalArgumentException("ConnectionURLs must be " + SCHEME + "host:port, not " + url);
        }
        final JMXServiceURL serviceUrl = new JMXServiceURL(
                "service:jmx:rmi:///jndi/rmi://" + url.substring(SCHEME.length()) + "/jmxrmi");
        final Map<String, Object> environment = new HashMap<String, Object>();
        environment.put(JMXConnector.CREDENTIALS, new String[]{
                (String) address.properties.get("DefaultUser"),
                (String) address.properties.get("DefaultPassword")});

        // The connect runs on a daemon thread, so a server that never answers cannot hold the
        // caller or its JVM beyond the timeout.
        FutureTask<JMXConnector> task = new FutureTask<JMXConnector>(new Callable<JMXConnector>() {
            public JMXConnector call() throws Exception {
                return JMXConnectorFactory.connect(serviceUrl, environment);
            }
        });
        Thread thread = new Thread(task, "JMSConnectorClient-connect");
        thread.setDaemon(true);
        thread.start();
        try {
            connector = task.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            task.cancel(true);
            throw new TimeoutException("No answer from " + url + " within " + timeoutMs + " ms");
        }
    }

    public Set<ObjectName> queryNames(ObjectName name, QueryExp query) throws Exception {
        return connector.getMBeanServerConnection().queryNames(name, query);
    }

    public MBeanInfo getMBeanInfo(ObjectName name) throws Exception {
        return connector.getMBeanServerConnection().getMBeanInfo(name);
    }

    public Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws Exception {
        return connector.getMBeanServerConnection().invoke(name, operation, params, signature);
    }

    public void disconnect() throws Exception {
        connector.close();
    }
}
