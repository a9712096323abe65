/*
 * Connects to a bonded Bluetooth device over RFCOMM and plays the phone side of a hands-free AT
 * dialogue so that the device reports its battery level. connect() checks the adapter and bond
 * state on a worker thread, opens the socket under a 5 s main-looper timeout, then starts
 * ReaderTask, which reads lines and hands each one to processCommand(). processCommand() answers
 * each command with canned replies through sendLine(), and on +CSRBATT or +IPHONEACCEV scales the
 * value as (n + 1) * 10 for listener.onSuccess(). closeConnection() tears down the streams, the
 * reader thread and the socket, then reports onFailure with a code or onStart. The static flags
 * connectAllowed, timeoutArmed and vgmPending are shared by every instance.
 */
package app.battery;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

import app.device.TrackedDevice;
import mag.com.example.bluetoothwidget.MainActivity;

public class AtCommandHandler {

    //Only one connection attempt may run at a time.
    public static boolean connectAllowed = true;
    /**
     * Starts true and is set false once the adapter check passes; send() writes nothing while it
     * is true, and closeConnection() sets it back.
     */
    public boolean disconnected = true;
    public DeviceListener listener;
    /**
     * Thread running readerTask; closeConnection() interrupts it and clears the field, and
     * connect() replaces it after each successful socket connect.
     */
    public Thread readerThread = null;
    /**
     * Built during field initialisation, so the ReaderTask constructor runs before this
     * constructor's body and nulls this instance's input, output and socket.
     */
    public Runnable readerTask = new ReaderTask(this);
    public BluetoothAdapter adapter = null;
    public BluetoothSocket socket = null;
    public InputStream input;
    public OutputStream output = null;
    public TrackedDevice device;
    /**
     * processCommand() sets looper, handler and timeoutTask when it arms the 14 s watchdog on the
     * main looper; the ERROR branch clears looper and handler.
     */
    public Looper looper;
    public Handler handler;
    public Runnable timeoutTask;
    public String deviceName;
    /**
     * Static, so the 5 s connect timeout of every instance is armed and disarmed through this one
     * flag.
     */
    public static boolean timeoutArmed = true;
    /**
     * Static; the reader sets it when a line contains AT+VGM= and clears it on the next non-null
     * line, so the 3.5 s check closes the link only when nothing more arrives.
     */
    public static boolean vgmPending = false;

    public AtCommandHandler(Context context, boolean listen, DeviceListener listener) {
        this.listener = listener;
    }

    public void disconnect() {
        closeConnection(0);
    }

    /**
     * Tears down in a fixed order: flush and close output, close input, interrupt the reader,
     * close the socket after a 100 ms pause, then report. A non-zero failCode goes to onFailure (6
     * no adapter, 7 adapter not on, 8 not bonded, 9 socket or connect failure); zero reports
     * onStart, also on a plain disconnect. Synchronized with connect(), so a worker-thread call
     * waits while connect() holds the lock.
     */
    public synchronized void closeConnection(int failCode) {
        disconnected = true;
        if (output != null) {
            try {
                output.flush();
            } catch (Throwable ignore) {}
            try {
                output.close();
            } catch (Throwable ignore) {}
            output = null;
        }
        if (input != null) {
            try {
                input.close();
            } catch (Throwable ignore) {}
            try {
                input.close();
            } catch (Throwable ignore) {}
            input = null;
        }
        if (readerThread != null) {
            try {
                // When called from the reader thread itself, this interrupts the current thread,
                // which the reader loop detects with Thread.interrupted() and stops.
                readerThread.interrupt();
                readerThread = null;
            } catch (Throwable ignore) {}
        }
        if (socket != null) {
            try {
                if (input != null) input.close();
                SystemClock.sleep(100);
                socket.close();
                input = null;
            } catch (Throwable ignore) {}
        }
        if (failCode != 0) {
            listener.onFailure(device, failCode);
        } else {
            // On the zero path the socket is closed again and the field cleared, which the failure
            // path leaves set.
            try {
                if(input != null) input.close();
                SystemClock.sleep(100);
                socket.close(); socket = null;
                input = null;
            } catch (Throwable ignore) {}
            listener.onStart(device);
        }
    }

    @SuppressLint("NewApi")
    public synchronized void connect(final TrackedDevice device, final UUID uuid) {
        // Runs before this.device is replaced, so onStart receives the previous device (null on
        // the first call).
        closeConnection(0);
        this.device = device;

        // Raises the priority of the thread calling connect(), not of the worker thread started
        // below.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // The flag is static, so it blocks connecting across all instances. In this class only the
        // ERROR, +CSRBATT and +IPHONEACCEV paths set it back to true.
        if (connectAllowed) {
            connectAllowed = false;

            try {
                // All blocking work runs on this worker, so the caller returns at once; every
                // failure path ends in closeConnection() with a code, and success leaves the
                // reader thread running.
                Thread connectThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Use the Bluetooth Adapter
                            adapter = BluetoothAdapter.getDefaultAdapter();
                            if (adapter == null) {
                                closeConnection(6);
                                return;
                            }

                            // Connection is starting
                            disconnected = false;
                            listener.onProgress(device, 20);

                            // Passes only when the adapter is enabled and its state is exactly
                            // STATE_ON; turning on, turning off or off all give code 7.
                            if (!adapter.isEnabled() || adapter.getState() == BluetoothAdapter.STATE_TURNING_ON || adapter.getState() != BluetoothAdapter.STATE_ON) {
                                closeConnection(7);
                                return;
                            }

                            deviceName = device.getName();

                            // Only bonded devices are tried; an unpaired one gives code 8 before
                            // any socket is created.
                            if (device.getDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
                                closeConnection(8);
                                return;
                            }

                            //Create the RFCOMM socket, falling back to an insecure one.
                            try {
                                // The insecure variant is tried only when the secure call returns
                                // null; an exception from either leaves socket null and ends in
                                // code 9 below.
                                socket = device.getDevice().createRfcommSocketToServiceRecord(uuid);
                                if (socket == null) {
                                    socket = device.getDevice().createInsecureRfcommSocketToServiceRecord(uuid);
                                }
                            } catch (Exception e) {
                                socket = null;
                            }
                            SystemClock.sleep(100);

                            if (socket == null) {
                                closeConnection(9);
                                return;
                            }
                            listener.onProgress(device, 25);

                            {
                                //Now, we want to cancel it if it takes too long to connect
                                timeoutArmed = true;
                                // Posted on the main looper so it can run while this worker is
                                // blocked inside socket.connect(); closing a BluetoothSocket from
                                // another thread aborts a blocking connect, which then throws into
                                // the catch below.
                                Looper timeoutLooper = Looper.getMainLooper();
                                Handler timeoutHandler = new Handler(timeoutLooper);
                                try {

                                    timeoutHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (timeoutArmed) {
                                                    //Timeout - so cancel socket.connect() call:
                                                    timeoutArmed = false;
                                                    socket.close();
                                                    socket = null;
                                                    // A timed-out attempt therefore reports onStart from
                                                    // here as well as onFailure with 9 from the worker.
                                                    closeConnection(0);
                                                }
                                            } catch (Exception ignore) {}
                                        }
                                    }, 5000);

                                    try {
                                        //Connect to the remote device through the socket.  This call blocks until it succeeds or throws an exception.
                                        SystemClock.sleep(50);
                                        if(!socket.isConnected()) {
                                            socket.connect();
                                        } else {
                                            socket.close();
                                            socket.connect();
                                        }

                                    } catch (Exception e) {
                                        //Unable to connect
                                        if (socket != null)
                                            socket.close();

                                        // A failed connect, or one the timeout cut off, fails
                                        // with code 9.
                                        closeConnection(9);
                                        return;
                                    }

                                    //Socket connected, disarm the timeout and drop it, so it
                                    //cannot fire during a later connect
                                    timeoutArmed = false;
                                    // Removes only this Handler's callbacks, that is the single
                                    // timeout posted above.
                                    timeoutHandler.removeCallbacksAndMessages(null);

                                    try {
                                        //Get the socket's input and output streams.
                                        input = socket.getInputStream();
                                        output = socket.getOutputStream();
                                    } catch (Throwable t) {
                                        closeConnection(9);
                                        return;
                                    }
                                    try {
                                        //Start the reader thread
                                        if (readerThread != null) {
                                            try {
                                                readerThread.interrupt();
                                            } catch (Throwable tg) {}
                                        }

                                        // The same readerTask object serves every connection; it
                                        // wraps whatever input holds when the new thread begins
                                        // running.
                                        readerThread = new Thread(readerTask);
                                        if (readerThread != null) {
                                            readerThread.start();
                                        }
                                    } catch (Throwable ignore) {
                                        closeConnection(9);
                                    }

                                    // The socket stays open; the rest of the exchange, including
                                    // the final close, is driven by lines arriving on the reader
                                    // thread.
                                    return;

                                } catch (Throwable t) {
                                    //Close the socket below
                                }
                                // Reached only if something above throws outside the inner
                                // catches; the socket is closed and code 9 reported either way.
                                try {
                                    socket.close();
                                    closeConnection(9);
                                    return;
                                } catch (Throwable tu) {
                                    closeConnection(9);
                                }
                                return;
                            }

                        } catch (Throwable ignored) {}

                        // Any throwable that escaped the steps above also ends as code 9; the
                        // second call covers closeConnection() itself throwing.
                        try {
                            closeConnection(9);
                            return;
                        } catch (Throwable t) {
                            //It's hopeless
                        }
                        closeConnection(9);
                        return;
                    }
                });
                connectThread.start();
                return;
            } catch (Throwable ignore) {
                closeConnection(9);
            }
        }
    }

    /**
     * Called by the reader for each line; a line matching several substrings is handled by the
     * earliest branch, and branches that don't return fall through to a final OK. The empty
     * branches (VGM/CMER, CGMI/CSCS/CLIP, XEVENT/VGS/NREC) therefore reply just OK; empty lines
     * get no reply.
     */
    public void processCommand(final String msg) {
        if (msg.equals("")) {
            return;
        }
        // The first non-empty line seen while MainActivity.loaded is false sets it and arms a 14 s
        // watchdog; if loaded is still true when it fires, it sends OK, clears loaded and closes
        // with code 0.
        if (!MainActivity.loaded) {
            MainActivity.loaded = true;

            looper = Looper.getMainLooper();
            handler = new Handler(looper);
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    if (MainActivity.loaded) {
                        looper = null;
                        sendLine("OK");
                        MainActivity.loaded = false;
                        closeConnection(0);
                    }
                }
            };
            handler.postDelayed(timeoutTask, 14000);
        }

        if (msg.contains("BRSF")) {
            listener.onProgress(device, 70);
            // Supported-features reply of 0; progress 70 marks that the dialogue has started.
            sendLine("+BRSF:0");
        } else if (msg.contains("ERROR")) {
            // Reopens the static connect gate and clears the watchdog state before closing;
            // progress -1 follows the onStart that closeConnection() reports.
            connectAllowed = true;
            // Cancels the 14 s watchdog, as the IPHONEACCEV branch does.
            try {
                if (handler != null)
                    handler.removeCallbacks(timeoutTask);
            } catch (Exception ignore) {}
            MainActivity.loaded = false;

            looper = null;
            handler = null;
            sendLine("AT+RESET");
            sendLine("OK");

            closeConnection(0);
            listener.onProgress(device, -1);

            return;
        } else if (msg.contains("CIND=?")) {
            // Declares seven indicators in this order, so index 4 is callheld and 7 is battchg;
            // the CIND? reply below gives all seven as 0.
            sendLine("+CIND: (\"service\",(0-1)),(\"call\",(0-1)),(\"callsetup\",(0-3)),(\"callheld\",(0-2)),(\"signal\",(0-5)),(\"roam\",(0-1)),(\"battchg\",(0-5))");
        } else if (msg.contains("CIND?")) {
            sendLine("+CIND: 0,0,0,0,0,0,0");
        } else if (msg.contains("VGM") || msg.contains("CMER")) {

        } else if (msg.contains("CHLD=?")) {
            sendLine("+CHLD: 0");
        } else if (msg.contains("BTRH=?") || msg.contains("BTRH?")) {
            sendLine("+BTRH: 0");
        } else if (msg.contains("CGMI?") || msg.contains("CSCS") || msg.contains("CLIP")) {

        } else if (msg.contains("BIA")) {
            // Toggles indicator 4 (callheld above) on and off twice with 200 ms pauses that block
            // the reader thread; the last OK comes from the fall-through at the end.
            sendLine("+CIEV: 4,1");
            SystemClock.sleep(200);
            sendLine("OK");
            sendLine("+CIEV: 4,0");
            sendLine("OK");
            sendLine("+CIEV: 4,1");
            SystemClock.sleep(200);
            sendLine("OK");
            sendLine("+CIEV: 4,0");
        } else if (msg.contains("XAPL")) {

            sendLine("+XAPL= iPhone,1");
        } else if (msg.contains("XEVENT") || msg.contains("VGS") || msg.contains("NREC")) {

        } else if (msg.contains("CSRSF")) {
            // Echoes the text after the first '=' up to any second one; a request without '='
            // throws ArrayIndexOutOfBoundsException, which the reader loop turns into a
            // disconnect.
            sendLine("+CSRSF: " + msg.split("=")[1]);
            sendLine("+CSRBATT?");
        } else if (msg.contains("CSRBATT")) {
            // Closes the link before parsing. Example: AT+CSRBATT=5 splits to "5", giving (5 + 1)
            // * 10 = 60. A non-numeric value throws before onSuccess, after connectAllowed is
            // already true.
            listener.onProgress(device, 90);
            sendLine("OK");
            closeConnection(0);
            connectAllowed = true;
            String[] data = msg.split("=");
            int bat = Integer.valueOf(data[1]);
            bat += 1;
            bat = bat*10;

            listener.onSuccess(this.device, bat);
            return;
        } else if (msg.contains("IPHONEACCEV")) {
            listener.onProgress(device, 90);
            sendLine("OK");
            sendLine("OK");
            closeConnection(0);
            // Expects =count,key,value,... pairs, and each pair whose key is exactly "1" yields
            // onSuccess. Example: AT+IPHONEACCEV=2,1,5,2,0 gives data [2,1,5,2,0] and count 2;
            // pair 0 has key 1, so 5 becomes (5 + 1) * 10 = 60, and pair 1 has key 2 and is
            // skipped.
            int count = 0;
            String[] data = msg.split("=");
            data = data[1].split(",");
            count = Integer.parseInt(data[0]);
            int bat = 0;
            for (int i = 0; i < count; i++) {
                //+IPHONEACCEV=2, 1,1, 2,57
                int pos = i * 2;
                if(data[pos+1].equalsIgnoreCase("1")) {
                    bat = Integer.valueOf(data[pos + 2]);
                    bat += 1;
                    bat = bat*10;
                    listener.onSuccess(device, bat);
                }
            }
            // Cancels the 14 s watchdog and clears loaded so that the next exchange arms a fresh
            // one, then reopens the connect gate.
            try {
                if (handler != null)
                    handler.removeCallbacks(timeoutTask);
            } catch (Exception ignore) {}
            MainActivity.loaded = false;
            closeConnection(0);
            connectAllowed = true;
            try {
                input = null;
                output = null;
                socket.close();
                socket = null;
            } catch (Exception ignore) {}
            return;
        }
        // Default reply to any command not answered above, and to the "OK" that the reader passes
        // in at end of stream.
        sendLine("OK");
        return;
    }

    /**
     * Writes only while connected and with an output stream; with line true the text is framed by
     * CRLF, so sendLine("OK") sends \r\nOK\r\n in the platform default charset. Any failure,
     * including a null socket, marks the handler disconnected and calls disconnect(), which
     * reports onStart.
     */
    public void send(String msg, boolean line) {
        try {
            if (!disconnected && socket.isConnected() && output != null) {
                try {
                    output.write((line ? "\r\n" + msg + "\r\n" : msg).getBytes());
                } catch (Throwable t) {
                    disconnected = true;
                    disconnect();
                }
            }
        } catch (Throwable t) {
            disconnected = true;
            disconnect();
        }
    }

    public void sendLine(String msg) {
        send(msg, true);
    }

    /**
     * Inner class, so input, output, socket and closeConnection() refer to the enclosing handler's
     * fields.
     */
    public class ReaderTask implements Runnable {
        public final AtCommandHandler handler;

        public ReaderTask(AtCommandHandler handler) {
            // Runs on the thread constructing the enclosing handler, during its field
            // initialisation, so it raises that thread's priority and clears that instance's
            // streams and socket.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            this.handler = handler;
            input = null;
            output = null;
            socket = null;
        }

        @Override
        public void run() {

            try {
                // A null input makes InputStreamReader throw, which the outer catch turns into
                // disconnect().
                BufferedReader in = new BufferedReader(new InputStreamReader(input));
                String line;
                while (true) {
                    // SystemClock.sleep keeps the interrupt status rather than throwing, so an
                    // interrupt during the pause is still seen by the checks below.
                    SystemClock.sleep(20);
                    try {
                        line = null;
                        try {
                            line = in.readLine();
                        } catch (Exception e) {
                            // A read failure closes the link and is then passed to processCommand
                            // as ERROR, which reopens connectAllowed and reports progress -1.
                            line = "ERROR";
                            handler.closeConnection(0);
                        }
                        if (line != null) {
                            vgmPending = false;
                            if (line.contains("AT+VGM=")) {
                                vgmPending = true;
                                // Each AT+VGM= line schedules its own 3.5 s check; earlier checks
                                // still fire but act only if vgmPending is still true.
                                Handler th = new Handler(Looper.getMainLooper());
                                th.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (vgmPending) {
                                            closeConnection(0);
                                        }
                                    }
                                }, 3500);
                            }
                            handler.processCommand(line);
                        } else {
                            // End of stream returns null, which becomes an OK message; it is
                            // answered only while the link is still up.
                            handler.processCommand("OK");
                        }
                        // closeConnection() interrupts this thread when it is readerThread, so a
                        // branch that closed the link ends the loop here on the same pass.
                        if (Thread.interrupted()) {
                            handler.closeConnection(0);
                            break;
                        }
                    } catch (Throwable t) {
                        // Errors thrown out of processCommand, such as a bad number in a battery
                        // reply, also end the loop; only the interrupted case calls
                        // closeConnection(0) directly.
                        if (Thread.interrupted()) {
                            handler.closeConnection(0);
                            break;
                        } else {
                            handler.disconnected = true;
                            handler.disconnect();
                            break;
                        }
                    }
                }
            } catch (Throwable ex) {
                handler.disconnected = true;
                handler.disconnect();
            }
        }
    }
}
