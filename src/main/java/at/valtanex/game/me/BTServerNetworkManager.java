package at.valtanex.game.me;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * A NetworkManager using Bluetooth technology.
 */
public final class BTServerNetworkManager implements ServerNetworkManager, Runnable {

    /**
     * The only instance of this class.
     */
    private static BTServerNetworkManager nm;

    static {
        try {
            // Being discoverable is the support test; only then is the single server instance
            // created.
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            supportsBluetooth = true;
        } catch (BluetoothStateException ex) {
            supportsBluetooth = false;
        }
        if (supportsBluetooth()) {
            nm = new BTServerNetworkManager();
        }
    }

    public static BTServerNetworkManager getManager() {
        return nm;
    }
    /**
     * The UUID which is used to find this server.
     */
    public static final String uuid = "a00914d6469143dcb1fb85fd4a994594";
    /**
     * The url which will be listened on (includes the ValtaNex server uuid).
     */
    private static final String listenURL = "btspp://localhost:" + uuid + ";name=ValtaNexServer";
    /**
     * Signals whether this server is listening.
     */
    private boolean isListening;
    /**
     * The connection notifier.
     */
    private StreamConnectionNotifier listener;
    /**
     * The event listener.
     */
    private EventGenerator eventListener;
    /**
     * The accepted client connections.
     */
    private Vector connections = new Vector();
    /**
     * The output streams of the accepted client connections.
     */
    private Vector outputStreams = new Vector();
    /**
     * The input streams of the accepted client connections, read by the receiver threads.
     */
    private Vector inputStreams = new Vector();
    /**
     * The sender thread.
     */
    private Sender sender;
    /**
     * Signals whether the Bluetooth Stack is ready to be used.
     */
    private static boolean supportsBluetooth;

    public boolean isListening() {
        return this.isListening;
    }

    public void listen() throws IOException {
        if (isListening()) {
            throw new IllegalStateException("Already listening.");
        }
        // The notifier is opened before the accept thread starts; isListening turns true only
        // inside run(), so a second quick listen() call is not rejected.
        listener = (StreamConnectionNotifier) Connector.open(listenURL);
        (new Thread(this)).start();
    }

    public void disconnect() {
        OutputStream os = null;
        // Walking backwards keeps indexes valid while elements are removed.
        for (int i = outputStreams.size() - 1; i >= 0; i--) {
            os = (OutputStream) outputStreams.elementAt(i);
            try {
                os.close();
            } catch (IOException ex) {
            }
            outputStreams.removeElement(os);
        }
        // A connection stays open while one of its streams is open, so the receivers' streams
        // are closed as well; their blocked reads then end.
        for (int i = inputStreams.size() - 1; i >= 0; i--) {
            try {
                ((InputStream) inputStreams.elementAt(i)).close();
            } catch (IOException ex) {
            }
        }
        inputStreams.removeAllElements();
        StreamConnection sc = null;
        for (int i = connections.size() - 1; i >= 0; i--) {
            sc = (StreamConnection) connections.elementAt(i);
            try {
                sc.close();
            } catch (IOException ex) {
            }
            connections.removeElement(sc);
        }
        // stop() closes the notifier, which ends the accept loop in run().
        stop();
    }

    public String receive() throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Data is queued for the sender thread, which sends it to every connected client.
     */
    public void send(String s) throws IOException {
        if (!isListening() || sender == null) {
            throw new IllegalStateException("Not listening || no sender active.");
        }
        Logger.log("try to send: " + s);
        sender.setSendData(s);
    }

    /**
     * Creates a new instance of <code>BTServerNetworkManager</code>.
     */
    private BTServerNetworkManager() {
    }

    public void run() {
        this.isListening = true;
        StreamConnection connection = null;
        OutputStream os = null;
        sender = new Sender(this);
        sender.start();
        while (isListening) {
            try {
                // Each accepted client gets an output stream for broadcasts and its own receiver
                // thread; an accept error ends listening, a client without a receiver is dropped.
                connection = listener.acceptAndOpen();
                connections.addElement(connection);
                os = connection.openOutputStream();
                outputStreams.addElement(os);
                new Receiver(this, connection).start();
            } catch (IOException ex) {
                break;
            } catch (IllegalStateException ex) {
                outputStreams.removeElement(os);
                connections.removeElement(connection);
                try {
                    os.close();
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
        stop();
    }

    public void stop() {
        if (this.isListening()) {
            this.isListening = false;
            try {
                this.listener.close();
            } catch (IOException ex) {
            }
            // The sender waits for data; woken, it sees that listening has ended.
            if (sender != null) {
                synchronized (sender) {
                    sender.notifyAll();
                }
            }
        }
    }

    public void setEventListener(EventGenerator listener) {
        this.eventListener = listener;
    }

    private static final class Receiver extends Thread {

        private final InputStream is;
        final BTServerNetworkManager network;

        public Receiver(BTServerNetworkManager manager, StreamConnection sc) {
            this.network = manager;
            if (sc == null) {
                throw new NullPointerException("sc must not be null.");
            }
            // A listener must be set before clients connect, or the accept loop drops the client.
            if (this.network.eventListener == null) {
                throw new IllegalStateException("No event listener.");
            }
            try {
                this.is = sc.openInputStream();
                this.network.inputStreams.addElement(this.is);
            } catch (IOException ex) {
                throw new IllegalStateException("Opening input stream failed.");
            }
        }

        public void run() {
            String s = null;
            // Receivers stop at the next read once listening ends, or at once on a read error.
            while (this.network.isListening) {
                try {
                    s = StringUtilities.readLine(this.is);
                    this.network.eventListener.write(s);
                    Logger.log("Server: Received " + s + "!");
                } catch (IOException ex) {
                    break;
                }
            }
            try {
                this.is.close();
            } catch (IOException ex) {
            }
        }
    }

    private static final class Sender extends Thread {

        private Vector queue;
        private int start;
        final BTServerNetworkManager network;

        private Sender(BTServerNetworkManager manager) {
            this.network = manager;
            this.queue = new Vector();
            this.start = 0;
        }

        public void run() {
            String s = null;
            String[] queueClone = null;
            OutputStream[] streamsClone = null;
            OutputStream os = null;
            while (this.network.isListening) {
                synchronized (this) {
                    // The queue and the stream list are copied under the lock so sending happens
                    // without holding it.
                    while (this.queue.isEmpty() && this.network.isListening) {
                        try {
                            this.wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                    // copy queue
                    queueClone = new String[this.queue.size()];
                    this.queue.copyInto(queueClone);
                    // empty queue
                    this.queue.removeAllElements();
                    // copy outputstreams, under their own lock, as the accept loop adds to them
                    synchronized (this.network.outputStreams) {
                        streamsClone = new OutputStream[this.network.outputStreams.size()];
                        this.network.outputStreams.copyInto(streamsClone);
                    }
                }
                // set outputstream start
                if (start >= streamsClone.length) {
                    start = 0;
                }
                for (int i = 0; i < queueClone.length; i++) {
                    s = queueClone[i];
                    Logger.log("Server: Sending " + s + " ... ");
                    // send to all outputstreams with in range of start
                    for (int m = start; m < streamsClone.length; m++) {
                        os = streamsClone[m];
                        sendHelper(os, s);
                        Logger.log(" ... to outputstream #" + m);
                    }
                    if (start != 0) {
                        // send to all outputstreams with lower index than start
                        for (int n = 0; start < streamsClone.length && n < start; n++) {
                            os = streamsClone[n];
                            sendHelper(os, s);
                            Logger.log(" ... to outputstream #" + n);
                        }
                    }
                    if (start + 1 >= streamsClone.length) {
                        start = 0;
                    } else {
                        start++;
                    }
                }
            }
        }

        private synchronized void sendHelper(OutputStream os, String s) {
            try {
                os.write(s.getBytes());
                os.flush();
            } catch (IOException ex) {
                // A stream that fails to write is dropped from broadcasts; its connection stays in
                // connections until disconnect().
                if (this.network.outputStreams.contains(os)) {
                    this.network.outputStreams.removeElement(os);
                }
            }
        }

        /**
         * notifyAll wakes the sender blocked on an empty queue; null is rejected so the queue
         * never holds null.
         */
        private synchronized void setSendData(String s) {
            if (s == null) {
                throw new NullPointerException("s must not be null.");
            }
            this.queue.addElement(s);
            this.notifyAll();
        }
    }

    public static boolean supportsBluetooth() {
        return supportsBluetooth;
    }
}
