/*
 * Runs a Bluetooth server search screen: it finds nearby devices through JSR-82, lists each device
 * that offers the requested service, and connects to the one the user picks or to an address typed
 * by hand. startSearch checks for the API and builds the search parameters, then starts a
 * DiscoveryThread. That thread queries known devices and runs an inquiry; each device found gets a
 * service search, and each match is appended to both the screen list and the servers vector. A
 * ConnectThread opens the connection, performs a handshake and hands the stream to a
 * PuzzleController. The shared state field (0 listing, 1 inquiry running, 2 connecting, 3
 * connected) selects what paint draws.
 */
package unnamed;

import com.calnozo.hsboard.HSBoard;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ServerSearchScreen extends MenuCanvas implements CommandListener {
    private HSBoard board;
    private BusySpinner indicator = null;
    private Form manualForm = null;
    private String connectingTo = null;
    private DiscoveryAgent discoveryAgent;
    public DiscoveryThread discoveryThread = null;
    /**
     * Passed as the UUID set to every searchServices call; the first entry is the standard Serial
     * Port short UUID and the second is a 128-bit UUID given as hex without the short form.
     */
    public UUID[] serviceUuids;
    /**
     * Left null for API version 1.0, so only default attributes are requested; otherwise it holds
     * the one extra attribute id set in initDiscovery.
     */
    public int[] attributeIds = null;
    /**
     * Holds the service records in the same order as the list items, so the selected list index is
     * also the record index; addServer appends to both together to keep them aligned.
     */
    private Vector servers = null;
    /**
     * 0 means idle or listing, 1 means an inquiry is running, 2 means connecting and 3 means
     * connected; paint and inquiryCompleted both read it.
     */
    private int state = 0;

    //--- public execution methods ---
    
    public ServerSearchScreen(HSBoard midlet) {
        super("Searching Servers", 0);
        board = midlet;
        addCommand(Util.closeCommand);
        addCommand(Util.manuallyCommand);
        addCommand(Util.refreshCommand);
        this.setCommandListener(this);
    }
    
    /**
     * Nothing is pushed or started when JSR-82 or the discovery agent is unavailable, because
     * initDiscovery() has already pushed an alert.
     */
    public final void startSearch() {
        if (initDiscovery()) {
            board.pushScreen(this);
            (discoveryThread = new DiscoveryThread(true)).start();
        }
    }

    public final void showNotify() {
        super.showNotify();
        (indicator = new BusySpinner(board, this)).start();
    }

    public final void hideNotify() {
        if (indicator != null) {
            indicator.halt();
            try {
                // Waits for the spinner thread to end before dropping it, so it cannot repaint
                // after the screen is hidden.
                indicator.join();
            } catch (InterruptedException e) {}
            indicator = null;
        }
    }

    public final void paint(Graphics g) {
    	// States 0 and 1 let MenuCanvas draw the server list; states 2 and 3 replace it with a
    	// status page.
    	if (state < 2)  {
    		super.paint(g);
    	} else {
    		int y, h = this.height, centerX = this.width >> 1;
    		g.setColor(bgColor);
    		g.fillRect(0, 0, width, h);
    		y = 0;
    		g.setFont(this.titleFont);
    		g.setColor(titleColor);
    		if (this.state == 2) {
    			g.drawString("Connecting to", centerX, y + 2, Graphics.TOP|Graphics.HCENTER);
    			y += titleFont.getHeight();
    			g.drawString(connectingTo, centerX, y + 2, Graphics.TOP|Graphics.HCENTER);
    		} else {
    			g.drawString("Connected!", centerX, y + 2, Graphics.TOP|Graphics.HCENTER);
				g.setFont(itemFont);
				g.setColor(itemColor);
				// With BOTTOM anchoring, the first message line ends at h - lineHeight - 2 and the
				// second at h - 2, so the two lines sit just above the bottom edge.
				y = h - lineHeight - 2;
				g.drawString(Labels.WAITING_START_MESSAGE[0], centerX, y, Graphics.BOTTOM|Graphics.HCENTER);
				y += lineHeight;
				g.drawString(Labels.WAITING_START_MESSAGE[1], centerX, y, Graphics.BOTTOM|Graphics.HCENTER);
    		}
    	}
        // The spinner is drawn while connecting or connected, or while a discovery thread is still
        // registered.
        if (indicator != null && (state >= 2 || discoveryThread != null))
            indicator.paint(g);
    }

    //--- other methods ---

    private boolean initDiscovery() {
        try {
            // Probing for the class by name lets a device without the API get an alert, instead of
            // failing when LocalDevice is first used.
            Class.forName("javax.bluetooth.LocalDevice");
        } catch (ClassNotFoundException e) {
            board.pushScreen(new AlertForm(board, "Critical Error!",
                "Sorry, your device doesn't appear to have Java Bluetooth API (JSR-82)"));
            return false;
        }
        try {
            discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        } catch (Exception e) {
            board.pushScreen(new AlertForm(board, "Critical Error!",
                "BT Connection Error: " + e.toString()));
            return false;
        }
        serviceUuids = new UUID[2];
        serviceUuids[0] = new UUID(0x1101L);
        serviceUuids[1] = new UUID("EA94A1209C5311DCA248001731E6E7B5", false);
        // Any version string other than exactly "1.0" gets the extra attribute list.
        if (board.bluetoothApiVersion.compareTo("1.0") != 0) {
            attributeIds = new int[1];
            attributeIds[0] = 0x2814;
        }
        return true;
    }

    /**
     * Cancels and joins any running discovery, then drops the agent and the lists; the discovery
     * callbacks check discoveryAgent, so after this they do no more work.
     */
    private void endSearch() {
        removeCommand(Util.refreshCommand);
        removeCommand(Util.acceptCommand);
        if (discoveryThread != null) {
            discoveryThread.cancel();
            discoveryThread = null;
        }
        discoveryAgent = null;
        serviceUuids = null;
        attributeIds = null;
        servers = null;
    }
        
    public final boolean handleCommand(int commandId) {
        // A negative command id acts as Close, and any other id acts as selecting the highlighted
        // server.
        commandAction(commandId < 0? Util.closeCommand : Util.acceptCommand, this);
        return true;
    }
        
    public final void commandAction(Command c, Displayable d) {
        // Every command first stops a running discovery; cancel joins the thread, so the search
        // has ended before the command is handled.
        if (discoveryThread != null) discoveryThread.cancel();
        // Commands from the manual form first pop the form; Cancel does nothing more, and Accept
        // with an empty address connects to nothing.
        if (d == manualForm) {
            board.popScreen();
            if (c == Util.acceptCommand) {
                String address, port;
                // Form index 1 is the address field, because index 0 is the instruction text.
                address = ((TextField)manualForm.get(1)).getString().toUpperCase();
                if (address.length() > 0) {
                    port = ((TextField)manualForm.get(2)).getString();
                    (new ConnectThread(this, address, port)).start();
                }
            }
        } else if (c == Util.closeCommand) {
            endSearch();
            board.popScreen();
        } else if (c == Util.refreshCommand) {
            updateTitle("Searching Servers");
            removeCommand(Util.acceptCommand);
            (discoveryThread = new DiscoveryThread(false)).start();
        } else if (c == Util.manuallyCommand) {
            showManualForm();
        } else {
            int index;
            // Only a valid selection starts a connection, using the record at the same index in
            // servers.
            if ((index = selected) >= 0) {
                (new ConnectThread(this, (ServiceRecord)servers.elementAt(index))).start();
            }
        }
    }

    private void showManualForm() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {}
        manualForm = new Form("Manual Connection");
        manualForm.append(new StringItem(null, "Copy information from the server's title bar:"));
        // The address field is prefilled from lastAddress, where ConnectThread stores the last
        // address used.
        manualForm.append(new TextField("BT Address", board.settings.lastAddress, 12, TextField.ANY));
        // The port may be left empty; ConnectThread then leaves the port out of the URL.
        manualForm.append(new TextField("Port Number", "", 3, TextField.NUMERIC));
        manualForm.addCommand(Util.acceptCommand);
        manualForm.addCommand(Util.cancelCommand);
        manualForm.setCommandListener(this);
        board.pushScreen(manualForm);
        // Puts focus on the address field so the user can edit the prefilled value directly.
        board.getDisplay().setCurrentItem(manualForm.get(1));
    }        

    //--- utility functions ---
    
    public static String getRemoteName(RemoteDevice d)
    {
    	try
        {
            // Passing true asks the remote device for its name instead of using a cached one; any
            // IOException falls back to "UNKNOWN".
            return d.getFriendlyName(true);
        }
        catch (IOException e)
        {
        }

        return "UNKNOWN";
    }
    
    public static String[] parseServerUrl(String url) {
        String []names = new String[2];
        int i, start, end;
        start = (i = url.indexOf("://")) >= 0? i + 3 : 0;    // find hostname
        // Leading zeros are stripped from the address, for example "0012345678AB" becomes
        // "12345678AB"; the manual ConnectThread pads such addresses back to 12 digits.
        for (; url.charAt(start) == '0'; start++);
        // Cutting at the first ';' leaves "12345678AB:3", which the colon split turns into
        // {"12345678AB", "3"}.
        if ((end = url.indexOf(';', start)) >= 0) url = url.substring(start, end);
        if ((i = url.indexOf(':')) >= 0) {
            names[0] = url.substring(0, i);
            names[1] = url.substring(i + 1);
        } else {
            names[0] = url;
            // With no port in the URL, "0" is returned as the port.
            names[1] = "0";
        }
        return names;
    }
    
    public static String getLocalName(LocalDevice ld) {
        return ld.getFriendlyName();
    }

    public static String getLocalAddress(LocalDevice ld) {
        return ld.getBluetoothAddress();
    }

    public static String getApiVersion() {
        return LocalDevice.getProperty("bluetooth.api.version");
    }
    
    //--- thread classes ---
    
    private final class DiscoveryThread extends Thread implements DiscoveryListener
    {
        /**
         * True for the first search, which also queries cached and preknown devices; a refresh
         * passes false and only runs a new inquiry.
         */
        public boolean includeKnown;
        /**
         * -1 means no service search is pending; queryServices sets it and serviceSearchCompleted
         * resets it.
         */
        public int serviceSearchId = -1;
        private volatile boolean stopped = false;
        private volatile Object serviceLock = null;
        private volatile Object inquiryLock = null;

        public DiscoveryThread(boolean includeKnown) {
            this.includeKnown = includeKnown;
        }

        public final void run() {
            RemoteDevice[] devicesKnown;

            inquiryLock = null;
            // Clears the list, the accept command and the records together, so a refresh starts
            // with matching empty lists.
            clearItems();
            removeCommand(Util.acceptCommand);
            servers = new Vector();
            if (includeKnown) {
                if ((devicesKnown = discoveryAgent.retrieveDevices(DiscoveryAgent.CACHED)) != null) {
                    queryDevices(devicesKnown);
                }
                // Checking stopped between phases lets a cancel during the known-device queries
                // end the thread before the inquiry starts.
                if (stopped) return;
                if ((devicesKnown = discoveryAgent.retrieveDevices(DiscoveryAgent.PREKNOWN)) != null) {
                    queryDevices(devicesKnown);
                }
                if (stopped) return;
            }
            // The lock exists before state becomes 1 and the inquiry starts, so inquiryCompleted
            // or cancel always finds something to notify.
            inquiryLock = new Object();
            state = 1;
            try {
                discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
            } catch (BluetoothStateException e) {}
            synchronized(inquiryLock) {
                try {
                    // Blocks until inquiryCompleted() or cancel() notifies, unless either has run
                    // already; if startInquiry threw, only cancel() wakes it.
                    if (!stopped && state == 1) inquiryLock.wait();
                } catch (InterruptedException e) {}
            }
            // Stops the inquiry whichever way the wait ended, then clears the screen's reference
            // so paint stops showing the spinner.
            discoveryAgent.cancelInquiry(this);
            inquiryLock = null;
            discoveryThread = null;
        }

        private void cancel() {
            // addServer synchronizes on this thread object too, so stopped cannot change while a
            // server is being added.
            synchronized(this) {
                stopped = true;
            }
            if (discoveryAgent != null) {
                discoveryAgent.cancelInquiry(this);
            }
            Object lock;
            // Waking the service-search wait lets its loop see stopped, leave, and cancel the
            // pending search.
            if ((lock = serviceLock) != null) {
                synchronized(lock) {
                    lock.notify();
                }
            }
            if ((lock = inquiryLock) != null) {
                synchronized(lock) {
                    lock.notify();
                }
            }
            try {
                // cancel returns only after run has finished, so callers can safely reset shared
                // fields afterwards.
                join();
            } catch (InterruptedException e) {}
        }
        
        public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
            if (discoveryAgent != null && !stopped) {
                // The inquiry callback is blocked until this device's service search ends, so
                // devices are queried one at a time.
                queryServices(btDevice);
            }
        }

        public final void servicesDiscovered (int transID, ServiceRecord[] servRecord) {
            if (discoveryAgent != null && servRecord != null && !stopped) {
                // Only the first record of each batch is passed on; addServer also drops records
                // from hosts already listed.
                addServer(servRecord[0]);
            }
        }

        public final void serviceSearchCompleted(int transID, int respCode) {
            Object lock;
            if ((lock = serviceLock) != null) {
                synchronized(lock) {
                    if (transID == serviceSearchId) {
                        // Resetting the id tells queryServices that the search finished and
                        // needs no cancel.
                        serviceSearchId = -1;
                        lock.notify();
                    }
                }
            }
        }

        public final void inquiryCompleted(int discType) {
            Object lock;
            // Only state 1 is reset, so a connection already in progress (state 2 or 3) is not
            // overwritten.
            if (state == 1) state = 0;
            if ((lock = inquiryLock) != null) {
                synchronized(lock) {
                    lock.notify();
                }
            }
            // The title changes only when the finished inquiry left the list empty.
            if (itemCount() == 0) updateTitle("No servers found!");
        }

        private void queryDevices(RemoteDevice[] devices) {
            for (RemoteDevice d: devices) {
                queryServices(d);
            }
        }
        
        private void queryServices(RemoteDevice btDevice) {
            if (discoveryAgent == null) return;
            try {
                // The lock is created before searchServices and held while the id is stored, so a
                // fast completion callback can find it and waits for the id.
                serviceLock = new Object();
                synchronized(serviceLock) {
                    serviceSearchId = discoveryAgent.searchServices(attributeIds, serviceUuids, btDevice, this);
                    try {
                        while (serviceSearchId >= 0 && !stopped) serviceLock.wait();
                    } catch (InterruptedException e) {}
                    serviceLock = null;
                }
                // An id that is still set means the wait was ended by cancel, so the search still
                // running on the stack is cancelled.
                if (serviceSearchId >= 0) {
                    discoveryAgent.cancelServiceSearch(serviceSearchId);
                    serviceSearchId = -1;
                }
            } catch (BluetoothStateException e) {
            }
        }
        
        private synchronized void addServer(ServiceRecord servRecord)
        {
            RemoteDevice d = servRecord.getHostDevice();
            int i, n;

            // see if server obtained
            if ((n = servers.size()) > 0) {
                String address = d.getBluetoothAddress();
                for (i = 0; i < n; i++) {
                    // The first record for a host address wins, and later records from the same
                    // device are ignored.
                    if (((ServiceRecord)servers.elementAt(i)).getHostDevice().getBluetoothAddress().compareTo(address) == 0) return;
                }
            }
            servers.addElement(servRecord);
            // The title and the accept command are set only when the first server arrives.
            if (itemCount() == 0) {
                updateTitle("Select BT Server");
                addCommand(Util.acceptCommand);
            }
            // The list item is appended right after the record, keeping list index and servers
            // index equal.
            addItem(new IndexCursor(getRemoteName(d)));
        }
    }

    public final class ConnectThread extends Thread {
        public String deviceName, url;
        public String address;

        public ConnectThread(ServerSearchScreen owner, ServiceRecord servRecord) {
            // The record builds the URL itself; its address and port, parsed by parseServerUrl,
            // become the defaults for the manual form.
            url = servRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            String []names = parseServerUrl(url);
            owner.board.settings.lastAddress = names[0];
            owner.board.settings.lastPort = names[1];
            RemoteDevice d = servRecord.getHostDevice();
            deviceName = getRemoteName(d);
            address = d.getBluetoothAddress();
        }

        public ConnectThread(ServerSearchScreen owner, String address, String port) {
            GameSettings settings;

            (settings = owner.board.settings).lastAddress = address;
            settings.lastPort = port;
            settings.save(16);
            int n;
            // Short addresses are left-padded to 12 digits, for example "12345678AB" (10 digits)
            // gives n = 2 and becomes "0012345678AB".
            if ((n = 12 - address.length()) > 0) {
                StringBuffer sb = new StringBuffer(address);
                while (--n >= 0) {
                    sb.insert(0, '0');
                }
                address = sb.toString();
            }
            deviceName = this.address = address;
            url = "btspp://" + this.address;
            if (port.length() > 0) {
                url += ':' + port;
            }
            url += ";master=false;encrypt=false;authenticate=false";
        }

        public final void run() {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {}
            PacketStream ps = null;
            try {
                // The connection opens before any state or command change, so when opening fails
                // the catch leaves the list screen as it was.
                StreamConnection conn = (StreamConnection)Connector.open(url);
                connectingTo = deviceName;
                removeCommand(Util.refreshCommand);
                removeCommand(Util.manuallyCommand);
                removeCommand(Util.acceptCommand);
                // State 2 makes paint show "Connecting to" with deviceName on the next line.
                state = 2;
                updateTitle("Connecting");
                if (conn != null) {
                    ps = new PacketStream(conn, deviceName, address);
                    if (handshake(ps)) {
                        state = 3;
                        updateTitle("Connected!");
                        // The connected page is painted before endSearch and joinGame; joinGame
                        // takes over the stream, so it is not closed on this path.
                        refreshNow();
                        endSearch();
                        (new PuzzleController(board, null)).joinGame(ps);
                        return;
                    }
                    // A refused handshake closes the stream and falls through to restore the list
                    // screen.
                    ps.close();
                }
                state = 0;
                updateTitle("Connection declined");
                connectingTo = null;
                addCommand(Util.refreshCommand);
                addCommand(Util.manuallyCommand);
                // Accept is offered again only if the list still has servers to pick.
                if (itemCount() > 0) addCommand(Util.acceptCommand);
            } catch (Exception e) {
                // On an exception the stream is closed; state and commands stay as they were
                // before the error.
                if (ps != null) ps.close();
                board.pushScreen(new AlertForm(board, "Critical Error!", "BT Connection Error: " + e.toString()));
            }
        }

        /**
         * Sends message type 1 carrying this device's Bluetooth name and address as two UTF
         * strings, and succeeds only when the reply read back equals 0.
         */
        private boolean handshake(PacketStream ps) throws IOException
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeUTF(board.bluetoothName);
            dos.writeUTF(board.bluetoothAddress);
            dos.flush();
            ps.sendMessage(1, baos.toByteArray(), false);
            dos.close();
            return ps.readMessage(false) == 0;
        }
    }
}
