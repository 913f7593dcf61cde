package unnamed;

import java.io.IOException;
import java.io.InputStream;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Connection thread
 */
public abstract class ConnectionThread implements Runnable {
    CryptoSMS app;
    String deviceName;
    int serviceId;
    String uuid;
    int timeout;
    InputStream input = null;
    int state = 0;
    int attempt = 0;
    private Thread worker;
    private int priority = Thread.NORM_PRIORITY;
    private Object[] params = null;
    
    public ConnectionThread(CryptoSMS app, String deviceName,
            int serviceId, int reserved, String uuid,
            int timeout, int option, int state,
            boolean startNow, int priority)
    {
        this.app = app;
        this.deviceName = deviceName;
        this.serviceId = serviceId;
        this.uuid = uuid;
        this.timeout = timeout;
        this.state = state;
        this.priority = priority;
        
        worker = new Thread(this);

        // When startNow is false the thread is created but never started here.
        if (startNow) {
            worker.start();
            // The priority is applied only after start, so the thread may run briefly at normal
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
            app.sendConnectionSuccess(input, state, attempt, null);
        } catch (IOException ioe) {
            System.out.println("IOEx OC: message " + ioe.getMessage());

            app.sendConnectionFailure(state, attempt, null, ioe);
            app.sendConnectionState(state, 0);
        } catch (SecurityException se) {
            System.out.println("SEEx OC: message " + se.getMessage());
            
            app.sendConnectionFailure(state, attempt, null, se);
            app.sendConnectionState(state, 0);
        }
    }

    protected abstract void connect() throws IOException;
    protected abstract void handshake() throws IOException;
    protected abstract void exchange() throws IOException;
}
