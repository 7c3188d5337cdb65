/*
 * Stand-in for the management framework's client address (not served by any registry). It keeps
 * the properties the tool puts in: ConnectionURLs, DefaultUser and DefaultPassword.
 */
package com.sonicsw.mf.jmx.client;

import java.util.Hashtable;

public class JMSConnectorAddress {
    final Hashtable properties;

    public JMSConnectorAddress(Hashtable properties) {
        this.properties = properties;
    }
}
