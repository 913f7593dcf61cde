/*
 * Fetches a resource over HTTP and keeps the whole response body in memory. connect builds the URL
 * from host, port and path and opens the HttpConnection, handshake sets the request method and
 * opens the response stream, and exchange checks the status, reads the body while reporting size
 * and progress to the app, then replaces input with a stream over the stored bytes. The three
 * steps share the connection field, so connect must run before the other two. run closes the
 * stream and the connection whatever the outcome.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * HTTP request handling.
 * 
 */
final public class HttpRequestTask extends ConnectionThread {
    private String hostAndPort = null;
    private byte[] cachedBody = null;
    private HttpConnection connection;

    public HttpRequestTask(CryptoSMS app, String hostname, int port, int protocolType, String path, int flags, int method, int responseType,
			   boolean tls, int cacheMode) {
        // All constructor arguments except app, hostname and path are ignored; port 8080, state
        // 1024 and the other values are fixed here.
        super(app, hostname, 8080, 0, path, 0, 0, 1024, true, Thread.NORM_PRIORITY);
    }

    /**
     * Runs the request, then closes the network stream that a failed request leaves open and the
     * connection.
     */
    public void run() {
        try {
            super.run();
        } finally {
            // Errors while closing are swallowed so the finally block does not replace an
            // exception thrown by the request.
            try {
                if (input != null)
                    input.close();
                if (connection != null)
                    connection.close();
            } catch (IOException e) {
            }
        }
    }

    protected final void connect() throws IOException {
        StringBuffer url = new StringBuffer("http://");
        StringBuffer hostPort = new StringBuffer(host);
        if (port != 80) { // non-standard port
            hostPort.append(":" + port);
        }
        hostAndPort = hostPort.toString();
        url.append(hostAndPort);
        url.append("/");
        url.append(path);
        connection = (HttpConnection) Connector.open(url.toString());
    }

    /**
     * Sets the HTTP method and opens the response stream.
     */
    protected final void handshake() throws IOException {
        // Only the low byte of method is read: 0 is GET, 1 is POST, 2 is HEAD, and any other value
        // leaves the connection's default method.
        switch (method & 0xff) {
        case 0:
            connection.setRequestMethod(HttpConnection.GET);
            break;
        case 1:
            connection.setRequestMethod(HttpConnection.POST);
            // For POST the output stream is opened and closed at once, so the request is sent with
            // an empty body.
            connection.openOutputStream().close();
            break;
        case 2:
            connection.setRequestMethod(HttpConnection.HEAD);
            break;
        }
        input = connection.openInputStream();
    }

    protected final void exchange() throws IOException {
        int responseCode = connection.getResponseCode();
        // Only 200 lets the read go on; 403 and every other status end the exchange with an
        // IOException whose message is a short code.
        switch (responseCode) {
        case HttpConnection.HTTP_OK:
            break;

        case HttpConnection.HTTP_FORBIDDEN:
            throw new IOException("RR");

        default:
            throw new IOException("BHR");
        }

        int readBytes = 0;
        int fileSize = 0;
        String lenStr = connection.getHeaderField("Content-Length");
        // A missing or non-numeric Content-Length also ends the exchange, because the byte count
        // is needed for the total-size report and for the final length check.
        if (lenStr != null) {
            try {
                fileSize = Integer.parseInt(lenStr);
            } catch (NumberFormatException e) {
                throw new IOException("NFE");
            }
            app.sendTotalSize(state, fileSize);
            this.responseCode = responseCode;
        } else {
            throw new IOException("NPE");
        }
        // store body in memory
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int aByte;
        readBytes = 0;
        // Reads byte by byte and reports progress every 1000 bytes, so a 2500-byte body sends
        // progress at 1000 and 2000.
        while ((aByte = input.read()) > -1) {
            output.write(aByte);
            if (++readBytes % 1000 == 0)
                app.sendProgress(state, readBytes);
        }
        // A body longer or shorter than the announced Content-Length is rejected.
        if (readBytes != fileSize)
            throw new IOException("DSM");
        output.flush();
        output.close();
        input.close();
        input = null;
        // Later readers of input get the buffered body, not the network stream, which is closed
        // just above.
        input = new ByteArrayInputStream(output.toByteArray());
    } // end exchange
}
