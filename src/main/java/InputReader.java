import java.io.OutputStream;
import java.util.Vector;

/**
 * The socket's writer thread: takes the byte arrays SocketClient.send queues, oldest first, and
 * writes them to the socket until the client closes. A write failure closes the client.
 */
public final class InputReader implements Runnable {
    private SocketClient client;

    public InputReader(SocketClient client) {
        this.client = client;
    }

    public final void run() {
        Vector queue = SocketClient.getSendQueue(client);
        while (!SocketClient.isClosed(client)) {
            byte[] data = null;
            synchronized (queue) {
                // closeAndNotify sets closed, then empties the queue and notifies under this lock,
                // so checking closed here cannot miss the wake-up.
                if (SocketClient.isClosed(client)) {
                    break;
                } else if (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                } else {
                    data = (byte[]) queue.elementAt(0);
                    queue.removeElementAt(0);
                }
            }
            OutputStream out = SocketClient.getOutput(client);
            if (data != null && out != null) {
                try {
                    out.write(data);
                    out.flush();
                } catch (Exception e) {
                    SocketClient.notifyClose(client, "Error", "Error send data");
                }
            }
        }
        client = null;
    }
}
