/*
 * Stand-in join, not part of the MIDlet: MicroEmulator opens a scheme through
 * org.microemu.cldc.<scheme>.Connection and has none for btspp. This one hands
 * "btspp://..." on to BlueCove's JSR-82 implementation.
 */
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ClosedConnection {

	public javax.microedition.io.Connection open(String name) throws IOException {
		return MicroeditionConnector.open(name);
	}
}
