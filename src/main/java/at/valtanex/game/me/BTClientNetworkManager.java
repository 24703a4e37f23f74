package at.valtanex.game.me;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A Client NetworkManager using Bluetooth technology.
 */
public final class BTClientNetworkManager implements ClientNetworkManager, DiscoveryListener, Runnable {

    /**
     * The only instance of this class.
     */
    private static BTClientNetworkManager nm;

    static {
        // Probing the local device decides support; any BluetoothStateException leaves the manager
        // unset, so getManager() returns null on devices without a usable stack.
        try {
            LocalDevice.getLocalDevice();
            supportsBluetooth = true;
        } catch (BluetoothStateException ex) {
            supportsBluetooth = false;
        }
        if (supportsBluetooth()) {
            nm = new BTClientNetworkManager();
            // The search pattern reuses the server's UUID string as a 128-bit UUID, so discovery
            // only finds services registered by the game server.
            uuid = new UUID[]{new UUID(BTServerNetworkManager.uuid, false)};
            checkAndStartWTKWorkaround();
        }
    }

    /**
     * Returns null when the static probe failed; callers must check supportsBluetooth() first.
     */
    public static BTClientNetworkManager getManager() {
        return nm;
    }
    /**
     * The search pattern.
     */
    private static UUID[] uuid;
    /**
     * The name of the recordstore where cached strings are stored.
     * Strings consist of a display string and a service url (separated by a char)
     */
    private static final String recordStoreName = "ValtaNexClient";
    /**
     * The delimeter of a recordstore cache entry.
     */
    private static final char cacheEntryDelim = '!';
    /**
     * The agent used to discover devices and services.
     */
    private final DiscoveryAgent agent;
    /**
     * The remote Bluetooth Devices found during device discovery.
     */
    private final Vector devices;
    /**
     * The ServiceRecords found during service discovery.
     */
    private final Vector services;
    /**
     * The service urls retrieved during service discovery.
     */
    private final Vector serviceURLS;
    /**
     * The url of the previous connection attempt.
     */
    private String connectionURL;
    /**
     * The connection to the game server.
     */
    private StreamConnection connection;
    /**
     * The input stream of the connection to the game server.
     */
    private InputStream input;
    /**
     * The output stream of the connection to the game server.
     */
    private OutputStream output;
    /**
     * The event listener.
     */
    private EventGenerator eventListener;
    /**
     * The thread for reception of data.
     */
    private Thread receiver;
    /**
     * Signals whether the device inquiry has completed.
     */
    private boolean devicesDiscovered;
    /**
     * Signals whether the current service search has completed.
     */
    private boolean servicesDiscovered;
    /**
     * Signals whether the connection thread has finished.
     */
    private boolean connectionThreadFinished;
    /**
     * Signals whether the Bluetooth Stack is ready to be used.
     */
    private static boolean supportsBluetooth;

    /**
     * The id is an index into the display strings last returned by discover(), which are built in
     * the same order as serviceURLS.
     */
    public boolean connect(int id) throws IOException {
        if (id < 0 || id >= serviceURLS.size()) {
            throw new IllegalArgumentException("Invalid ID: " + id);
        }
        if (isConnected()) {
            throw new IllegalStateException("Already connected.");
        }
        return connectByURL((String) serviceURLS.elementAt(id));
    }

    /**
     * Establishes a connection to the given url.
     * @param url the service url
     * @return true if connection was successfully established, false otherwise
     * @throws java.io.IOException if an error occurred
     */
    private boolean connectByURL(String url) throws IOException {
        // open a connection using the given service url
        this.connectionThreadFinished = false;
        // The url is kept even when the attempt fails, so hasPreviousConnection() turns true after
        // any connect call and reconnect() retries the same url.
        this.connectionURL = url;
        // start a thread which opens the connection (as Connector.open() is blocking)
        (new Thread(new Runnable() {

            public void run() {
                try {
                    // Passing true for timeouts lets the open fail with an exception instead of
                    // blocking forever; on failure disconnect() closes any partly opened streams.
                    connection = (StreamConnection) Connector.open(connectionURL, Connector.READ_WRITE, true);
                    input = connection.openInputStream();
                    output = connection.openOutputStream();
                } catch (IOException ex) {
                    disconnect();
                }
                // The flag is set before notifyAll, under no lock, so the waiting loop rechecks it
                // instead of trusting a single wake-up.
                connectionThreadFinished = true;
                synchronized (agent) {
                    agent.notifyAll();
                }
            }
        })).start();
        // wait until the connection thread has finished
        synchronized (agent) {
            // The agent doubles as the monitor for the connection thread; interrupts are
            // swallowed, so the caller always waits until the open attempt ends.
            while (!connectionThreadFinished) {
                try {
                    agent.wait();
                } catch (InterruptedException ex) {
                }
            }
        }
        // check whether connection is established
        return this.isConnected();
    }

    public boolean reconnect() throws IOException {
        if (isConnected()) {
            throw new IllegalStateException("Already connected.");
        }
        if (!hasPreviousConnection()) {
            throw new UnsupportedOperationException("No previous connection.");
        }
        return connectByURL(this.connectionURL);
    }

    public String[] discover() throws IOException {
        return discover(false);
    }

    /**
     * With nocache false a non-empty record store is used as is; the radio is searched only when
     * the cache is missing or empty.
     */
    public String[] discover(boolean nocache) throws IOException {
        String[] result = null;
        if (!nocache) {
            result = this.discoverCached();
        }
        if (result == null) {
            result = this.discoverNew();
        }
        return result;
    }

    /**
     * Tries to get cached devices and services from the service cache.
     * @return an array of cached strings or null if none are there.
     */
    private String[] discoverCached() throws IOException {
        String[] result = null;
        try {
            // open existing record store
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, false);
            // enumerate records
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // An existing but empty store yields null, which makes discover() fall back to a fresh
            // search.
            if (re.numRecords() > 0) {
                // The cached urls replace any earlier ones so connect(id) indexes match the
                // returned array.
                this.serviceURLS.removeAllElements();
                result = new String[re.numRecords()];
                String newItem = null;
                // Each record holds the display string, a delimiter and the url; the url holds no
                // delimiter, so the last one ends a display string that may hold it too.
                for (int i = 0; re.hasNextElement(); i++) {
                    // read next record
                    byte[] b = re.nextRecord();
                    newItem = new String(b, 0, b.length);
                    // parse record (consists of display string and service url)
                    int delim = newItem.lastIndexOf(cacheEntryDelim);
                    // store display string
                    result[i] = newItem.substring(0, delim);
                    // store service url
                    this.serviceURLS.addElement(newItem.substring(delim + 1));
                }
            }
            // On a RecordStoreException the store may stay open, and result is null so discovery
            // restarts from scratch.
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
            result = null;
        }
        return result;
    }

    /**
     * Stores the cached strings (consisting of the display string and the service url) in a record store.
     * Old cached data in the record store will be removed before caching the new data.
     * @param displayStrings the display strings to cache
     */
    private void cacheServices(String[] displayStrings) {
        // delete existing record store
        try {
            // Deleting first discards every old entry; a missing store makes this throw, which is
            // ignored.
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (RecordStoreException ex) {
        }
        // recreate & store remote device display strings/service urls
        RecordStore rs = null;
        try {
            // open recordstore
            rs = RecordStore.openRecordStore(recordStoreName, true);
            String nextItem = null;
            // Entries are written in serviceURLS order, so reading them back in enumeration order
            // restores matching indexes.
            for (int i = 0; i < this.serviceURLS.size(); i++) {
                // create new item
                nextItem = displayStrings[i] + cacheEntryDelim + this.serviceURLS.elementAt(i);
                // add it to store
                byte[] data = nextItem.getBytes();
                rs.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException ex) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
            }
        }
    }

    /**
     * Discovers nearby accessiable services and devices.
     * @return an array of Strings containing the service names with the prepended remote client device names
     * @throws java.io.IOException if an error occurred
     */
    private String[] discoverNew() throws IOException {
        // discover services
        try {
            // Devices must be found before services, as discoverServices() searches only the
            // devices vector filled here.
            discoverDevices();
            discoverServices();
        } catch (BluetoothStateException ex) {
            throw new IOException(ex.getMessage());
        }
        // generate return strings
        String[] result = retrieveStrings();
        // only cache if all devices services are valid
        if (result != null && result.length == serviceURLS.size()) {
            cacheServices(result);
        }
        return result;
    }

    /**
     * Discover nearby Bluetooth devices.
     * @throws javax.bluetooth.BluetoothStateException if the Bluetooth device was not ready
     */
    private void discoverDevices() throws BluetoothStateException {
        // cleanup devices vector
        devices.removeAllElements();
        // start the device inquiry
        agent.startInquiry(DiscoveryAgent.GIAC, this);
        // wait for completion of the device inquiry
        synchronized (agent) {
            // The loop waits until inquiryCompleted has set the flag under this lock; the flag is
            // reset afterwards for the next inquiry.
            while (!devicesDiscovered) {
                try {
                    agent.wait();
                } catch (InterruptedException ex) {
                }
            }
        }
        // reset flag
        this.devicesDiscovered = false;
    }

    /**
     * Discover services (using the registered uuids) on the previously found devices.
     * @throws javax.bluetooth.BluetoothStateException if the Bluetooth device was not ready
     */
    private void discoverServices() throws BluetoothStateException {
        // cleanup
        services.removeAllElements();
        // serviceURLS and services are cleared together so they stay index-aligned when
        // servicesDiscovered appends to both.
        serviceURLS.removeAllElements();
        // search services on the discovered devices
        RemoteDevice dev = null;
        for (int i = 0; i < devices.size(); i++) {
            // start service discovery for the current device
            dev = (RemoteDevice) devices.elementAt(i);
            // Searches run one device at a time; each waits for serviceSearchCompleted before
            // starting the next.
            agent.searchServices(null, uuid, dev, this);
            // wait for completion of service search
            synchronized (agent) {
                while (!servicesDiscovered) {
                    try {
                        agent.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
            // reset flag
            servicesDiscovered = false;
        }
    }

    /**
     * Creates a string array out of the previously discovered ServiceRecords.
     * @return a string array of descriptive service names
     * @throws java.io.IOException if an IO error occurred
     */
    private String[] retrieveStrings() throws IOException {
        String[] result = null;
        if (!services.isEmpty()) {
            // generate descriptive strings
            result = new String[services.size()];
            RemoteDevice dev = null;
            for (int i = 0; i < result.length; i++) {
                dev = ((ServiceRecord) services.elementAt(i)).getHostDevice();
                // Example display string: a device named Phone at address 0012AB yields
                // "Phone/0012AB"; false asks the stack not to contact the device again for the
                // name.
                result[i] = dev.getFriendlyName(false) + "/" + dev.getBluetoothAddress();
            }
        }
        return result;
    }

    public boolean isConnected() {
        if (connection != null) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasPreviousConnection() {
        if (connectionURL != null) {
            return true;
        } else {
            return false;
        }
    }

    public void disconnect() {
        // close inputstream
        if (input != null) {
            try {
                input.close();
            } catch (IOException ex) {
            } finally {
                input = null;
            }
        }
        // close outputstream
        if (output != null) {
            try {
                output.close();
            } catch (IOException ex) {
            } finally {
                output = null;
            }
        }
        // close & dispose connection
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ex) {
            } finally {
                connection = null;
            }
        }
    }

    public String receive() throws IOException {
        if (!isConnected()) {
            throw new IllegalStateException("No connection.");
        }
        return StringUtilities.readLine(input);
    }

    public void send(String s) throws IOException {
        if (s == null) {
            throw new NullPointerException("s must not be null.");
        }
        if (!isConnected()) {
            throw new IllegalStateException("No connection.");
        }
        output.write(s.getBytes());
        output.flush();
    }

    /**
     * Creates a new instance of <code>BTClientNetworkManager</code>.
     * Initializes a DiscoveryAgent and the device and service containers.
     */
    private BTClientNetworkManager() {
        // initialize discovery agent
        try {
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        } catch (BluetoothStateException ex) {
            throw new IllegalStateException(ex.getMessage());
        }
        // initializes devices & services container
        devices = new Vector();
        services = new Vector();
        serviceURLS = new Vector();
    }

    /**
     * Caches discovered devices into the devices vector.
     * @param remoteDevice a remote device detected during inquiry
     * @param deviceClass not used
     */
    public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
        devices.addElement(remoteDevice);
    }

    /**
     * Indicates the completion of a device inquiry.
     * @param discType the type of the completed inquiry
     */
    public void inquiryCompleted(int discType) {
        // notify that device discovery is completed
        synchronized (agent) {
            // The flag is set under the lock before notifyAll, so the waiter wakes to find it true.
            this.devicesDiscovered = true;
            this.agent.notifyAll();
        }
    }

    /**
     * Indicates the completion of a service discovery.
     * @param transID the search transId
     * @param responseCode the type of the completed service serarch
     */
    public void serviceSearchCompleted(int transID, int responseCode) {
        // notify that service discovery is completed
        synchronized (agent) {
            this.servicesDiscovered = true;
            this.agent.notifyAll();
        }
    }

    /**
     * Caches discovered services into the services vector.
     * @param transID the transaction ID identifying the service search that was initiated
     * @param serviceRecords the service records found during the service search
     */
    public void servicesDiscovered(int transID, ServiceRecord[] serviceRecords) {
        for (int i = 0; i < serviceRecords.length; i++) {
            services.addElement(serviceRecords[i]);
            // Urls ask for no authentication and no encryption and allow a role switch, matching
            // the plain connection opened in connectByURL.
            this.serviceURLS.addElement(serviceRecords[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
        }
    }

    public void run() {
        String s = null;
        // A failed read closes the connection and sends a disconnect event so the listener
        // learns the link is gone.
        while (this.isConnected()) {
            try {
                s = this.receive();
                this.eventListener.write(s);
            } catch (Throwable t) {
                this.disconnect();
                this.eventListener.write(Event.encode(Event.NETWORK_DISCONNECTED, null));
                break;
            }
        }
        // Clearing the thread lets startReceival() be called again after a reconnect.
        this.receiver = null;
    }

    public void setEventListener(EventGenerator listener) {
        this.eventListener = listener;
    }

    /**
     * Requires an open connection, a listener, and no receiver already running, in that order of
     * checks.
     */
    public void startReceival() {
        if (this.receiver != null) {
            throw new IllegalStateException("Already receiving.");
        }
        if (!this.isConnected()) {
            throw new IllegalStateException("No connection.");
        }
        if (this.eventListener == null) {
            throw new IllegalStateException("No event listener set.");
        }
        this.receiver = new Thread(this);
        this.receiver.start();
    }

    private static void checkAndStartWTKWorkaround() {
        // check if the Bluetooth Stack is the WTK emulated Stack
        try {
            String friendlyName = LocalDevice.getLocalDevice().getFriendlyName();
            // Only the emulator's stack reports this name; the side thread registers an extra
            // service and then accepts and closes connections to it without end.
            if (friendlyName.equals("WirelessToolkit")) {
                // start the workaround for the WTK Bluetooth Stack emulation
                final String workaroundUUID = "e1c5633d1e8f49eab35fe44beaff042d";
                (new Thread(new Runnable() {

                    public void run() {
                        StreamConnectionNotifier listener = null;
                        try {
                            String url = "btspp://localhost:" + workaroundUUID + ";name=WorkaroundListener";
                            listener = (StreamConnectionNotifier) Connector.open(url);
                        } catch (IOException ex) {
                        }
                        if (listener != null) {
                            StreamConnection connection = null;
                            // accept and immediately close incoming connections
                            while (true) {
                                try {
                                    connection = listener.acceptAndOpen();
                                    connection.close();
                                } catch (IOException ex) {
                                }
                            }
                        }
                    }
                })).start();
            }
        } catch (BluetoothStateException ex) {
        }
    }

    public static boolean supportsBluetooth() {
        return supportsBluetooth;
    }
}
