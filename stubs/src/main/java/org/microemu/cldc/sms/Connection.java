/*
 * Stand-in join, not part of the MIDlet: MicroEmulator opens a scheme through
 * org.microemu.cldc.<scheme>.Connection and has no WMA. This one opens "sms://..." on the
 * stand-in SMS network of SmsConnection.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

	public javax.microedition.io.Connection open(String name) throws IOException {
		return new SmsConnection(name);
	}
}
