/*
 * Runs a three-step connection on its own thread: connect, handshake and exchange come from
 * subclasses and are called in that order. Before each step, and after the last, the app gets a
 * progress report tagged with the state given at construction (5, 10, 12, then 20). The app then
 * receives success with whatever input and responseCode hold at that point. An IOException or
 * SecurityException from any step reports failure and then progress 0. Other exceptions are not
 * caught, so neither callback is made for them.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Connection thread
 */
public abstract class ConnectionThread implements Runnable {
    CryptoSMS app;
    String host;
    int port;
    String path;
    int method;
    InputStream input = null;
    /**
     * Passed as the first argument of every app callback, so it tells the app which connection a
     * report belongs to.
     */
    int state = 0;
    int responseCode = 0;
    private Thread worker;
    private int priority = Thread.NORM_PRIORITY;
    private Object[] params = null;
    
    public ConnectionThread(CryptoSMS app, String host,
            int port, int reserved, String path,
            int method, int option, int state,
            boolean startNow, int priority)
    {
        this.app = app;
        this.host = host;
        this.port = port;
        this.path = path;
        this.method = method;
        this.state = state;
        this.priority = priority;
        
        worker = new Thread(this);

        // When startNow is false the thread is created but never started here.
        if (startNow) {
            worker.start();
            // The priority is applied right after start, so the thread may briefly run at normal
            // priority.
            worker.setPriority(this.priority);
        }
    }
    
    public void run()
    {
        try {
            app.sendConnectionState(state, 5);
            connect();

            app.sendConnectionState(state, 10);
            handshake();

            app.sendConnectionState(state, 12);
            exchange();

            app.sendConnectionState(state, 20);
            app.sendConnectionSuccess(input, state, responseCode, null);
        } catch (IOException ioe) {
            System.out.println("IOEx OC: message " + ioe.getMessage());

            // Failure is reported before the progress reset to 0, with the exception passed
            // through unchanged.
            app.sendConnectionFailure(state, responseCode, null, ioe);
            app.sendConnectionState(state, 0);
        } catch (SecurityException se) {
            System.out.println("SEEx OC: message " + se.getMessage());
            
            app.sendConnectionFailure(state, responseCode, null, se);
            app.sendConnectionState(state, 0);
        }
    }

    protected abstract void connect() throws IOException;
    protected abstract void handshake() throws IOException;
    protected abstract void exchange() throws IOException;
}
