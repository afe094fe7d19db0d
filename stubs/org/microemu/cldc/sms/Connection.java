package org.microemu.cldc.sms;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for a phone's SMS support: MicroEmulator's Connector looks up
 * org.microemu.cldc.<scheme>.Connection for a URL, so "sms://<number>" opens an Outbox.
 */
public class Connection implements ConnectionImplementation {
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        return new Outbox(name);
    }
}
