/*
 * Runs a TCP client whose socket work happens off the caller's thread. connect starts a worker
 * that opens the socket and both streams, starts an InputReader thread, then keeps dispatching
 * "Arrival" stream callbacks, which can pull exact byte counts through receive. send only queues
 * data on sendQueue and wakes a waiting thread. All shutdown goes through closeAndNotify, which
 * runs its work only while closed is false, releases the streams and socket, and reports "Close"
 * or "Error" to the listeners when given an event.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketClient implements Runnable {
    /**
     * Fields are written by the worker thread and read or cleared by other threads, which is why
     * closeAndNotify sets them under this object's lock.
     */
    private SocketConnection connection = null;
    private InputStream input;
    private OutputStream output;
    private Vector sendQueue;
    private Thread worker;
    private boolean connected;
    private ByteArrayOutputStream buffer;
    private boolean closed;
    private String address;
    private boolean reported = false;
    public CallbackList listeners;

    public SocketClient() {
        buffer = new ByteArrayOutputStream();
        reported = false;
        sendQueue = new Vector();
        output = null;
        input = null;
        listeners = new CallbackList("SockClient");
        connection = null;
        output = null;
        input = null;
        closed = false;
        connected = false;
    }

    public final void dispose() {
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }
        buffer = null;
        closeAndNotify(null, null);
    }

    /**
     * connected turns true here, before the socket opens, so a second connect is ignored and send
     * accepts data from this point on.
     */
    public final void connect(final String host, final int port) {
        if (connected) {
            return;
        }
        buffer.reset();
        connected = true;
        closed = false;
        reported = false;
        // For host "chat.host" and port 5050 the address becomes "chat.host:5050"; a null host
        // becomes "null".
        address = String.valueOf(host) + ":" + port;
        worker = new Thread(this);

        // Run the socket worker thread at normal priority
        worker.setPriority(Thread.NORM_PRIORITY);

        worker.start();
    }

    public final void disconnect() {
        closeAndNotify(null, null);
    }

    public final void closeByClient() {
        closeAndNotify("Close", "Closed by Client Side");
    }

    /**
     * Only when both s and description are non-null are listeners told: disconnect and dispose
     * close silently, while closeByClient reports "Close".
     */
    private void closeAndNotify(final String s, final String description) {
        if (!closed) {
            synchronized (this) {
                closed = true;
            }
            if (sendQueue != null) {
                synchronized (sendQueue) {
                    sendQueue.removeAllElements();
                    // Wakes any thread waiting on the queue so it is not left blocked after close.
                    sendQueue.notify();
                }
            }
            if (buffer != null) {
                synchronized (buffer) {
                    buffer.reset();
                }
            }
            if (output != null) {
                // Each stream and the socket is set to null only if its close succeeds; a failure
                // is ignored and the next resource is still closed.
                try {
                    output.close();
                    synchronized (this) {
                        output = null;
                    }
                } catch (Exception ex) {}
            }
            if (input != null) {
                try {
                    input.close();
                    synchronized (this) {
                        input = null;
                    }
                } catch (Exception ex2) {}
            }
            if (connection != null) {
                try {
                    connection.close();
                    synchronized (this) {
                        connection = null;
                    }
                } catch (Exception ex3) {
                }
            }
            connected = false;
            if (s != null && description != null) {
                if (listeners != null) {
                    listeners.invokeStringCallbacks(s, description);
                }
            }
        }
    }

    public final void send(final byte[] data) {
        if (!connected) {
            return;
        }
        synchronized (sendQueue) {
            sendQueue.addElement(data);
            sendQueue.notify();
        }
    }

    /**
     * Reads byte by byte until length bytes have been taken; for length 4 with data available it
     * returns a 4-byte array, and any exception yields null plus an "Error" event.
     */
    public final byte[] receive(final int length) {
        byte[] received = null;
        if (connected && !closed && input != null) {
            synchronized (input) {
                try {
                    // The shared buffer is reset before and after each read, so it holds nothing
                    // between calls.
                    buffer.reset();
                    for (int i = 0; i < length; ++i) {
                        final int c = input.read();
                        if (c == -1) {
                            closeAndNotify("Close", "Closed by remote side");
                        } else {
                            buffer.write(c);
                        }
                    }
                    received = buffer.toByteArray();
                    buffer.reset();
                } catch (Exception e) {
                    received = null;
                    closeAndNotify("Error", "Error receive data");
                }
            }
        }
        return received;
    }

    @Override
    public final void run() {
        try {
            listeners.invokeStringCallbacks("Connecting", "");
            // Events are sent in order: "Connecting" before the blocking open, "Connected" once
            // both streams exist.
            connection = (SocketConnection) Connector.open("socket://"
                    + address);
            // A DELAY of 0 turns off small-packet delay.
            connection.setSocketOption(SocketConnection.DELAY, 0);
            output = connection.openOutputStream();
            input = connection.openInputStream();

            // InputReader is given this client and is started only after both streams are open.
            Thread writer = new Thread(new InputReader(this));

            // Run the socket writer thread at normal priority
            writer.setPriority(Thread.NORM_PRIORITY);

            writer.start();
            listeners.invokeStringCallbacks("Connected", "");
            // Keeps handing this client to the Arrival callbacks until some close path sets
            // closed, or a later connect has started another worker.
            while (!closed && worker == Thread.currentThread()) {
                final int result = listeners.invokeStreamCallbacks("Arrival",
                        this);
                // 2 signals a receive error
                if (result == 2) {
                    closeAndNotify("Error", "Error receive data");
                    break;
                }
            }
        } catch (ConnectionNotFoundException e) {
            String msg = "Host " + address + " not found " + e.getMessage();
            closeAndNotify("Error", msg);
        } catch (SecurityException e) {
            String msg = "Security not permited on connecting "
                    + e.getMessage();
            closeAndNotify("Error", msg);
        } catch (Exception e) {
            String msg = "Error connecting " + e.getMessage();
            closeAndNotify("Error", msg);
        }
    }

    /**
     * These package-level accessors expose private state and the close path to other classes in
     * the package.
     */
    static boolean isClosed(SocketClient client) {
        return client.closed;
    }

    static Vector getSendQueue(SocketClient client) {
        return client.sendQueue;
    }

    static OutputStream getOutput(SocketClient client) {
        return client.output;
    }

    static void notifyClose(SocketClient client, String s, String description) {
        client.closeAndNotify(s, description);
    }
}
