/*
 * Downloads a URL over HTTPS with a GET into an in-memory buffer, through one shared instance from
 * getInstance(). fetch() returns true only when the server answers 200 and the body is read to its
 * end; on every other outcome it returns false and appends readable text to errors. getContent()
 * then decodes the buffered bytes. closeQuietly() runs on each exit path of fetch(), and reset()
 * closes and drops the shared instance.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpsConnection;
import javax.microedition.pki.CertificateException;

public final class HttpFetcher {

    private HttpsConnection connection;
    private InputStream input;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Holds the text of the last failure; it is emptied at the start of each fetch().
     */
    StringBuffer errors = new StringBuffer();
    private static HttpFetcher instance;

    public final String getContent() {
        // Decodes whatever the last fetch() buffered; after a timeout this is a partial body.
        return CommonUtils.fromAsciiBytes(this.buffer.toByteArray());
    }

    private void closeQuietly() {
        // The stream is closed before its connection, and each field is nulled so a second call
        // does nothing. Close errors are ignored.
        try {
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        } catch (Exception ignore) {
        }
    }

    public final boolean fetch(String url) {
        try {
            try {
                this.errors.delete(0, this.errors.length());
                this.buffer.reset();
            } catch (Exception ignore) {
            }
            // A URL that does not open as HTTPS fails this cast with ClassCastException and lands
            // in the general error branch.
            this.connection = (HttpsConnection) Connector.open(url);
            this.connection.setRequestMethod("GET");
            this.connection.setRequestProperty("If-Modified-Since", "29 Oct 1999 19:43:31 GMT");
            this.connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            this.connection.setRequestProperty("Content-Language", "en-US");
            int respCode = this.connection.getResponseCode();
            // Any status but 200, including 304 Not Modified, counts as failure, and no body is
            // read.
            if (respCode != 200) {
                this.errors.append(new StringBuffer().append("HTTPS Error: ").append(respCode).append(" Please try another times").toString());
                closeQuietly();
                return false;
            }
            // The 120000 ms limit starts after the status is known, so time spent waiting for
            // headers is not counted.
            long timeoutMark = System.currentTimeMillis() + 120000L;
            this.input = this.connection.openInputStream();
            while (true) {
                byte[] chunk = new byte[1024];
                int bytesRead = this.input.read(chunk);
                if (bytesRead == -1) {
                    break;
                }
                this.buffer.write(chunk, 0, bytesRead);
                // This is checked only after a read returns, so a read that blocks is not cut
                // short.
                if (System.currentTimeMillis() > timeoutMark) {
                    this.errors.append("Error Time Out: Connection time out in 120 Second if doesn't get any responses");
                    closeQuietly();
                    return false;
                }
            }
            closeQuietly();
            return true;
        } catch (CertificateException eCert) {
            this.errors.append("Error Certificate: please make sure you have Equifax Certificate in your mobile phone. Goto www.mobichat.example for more information");
            this.errors.append("\r\n");
            this.errors.append(new StringBuffer().append("Technical Error: ").append(eCert.getMessage()).toString());
            closeQuietly();
            return false;
        } catch (Exception e) {
            this.errors.append("Error General: Please check your Internet connection, and make sure your network operator doesn't blocking Yahoo Service. Goto www.mobichat.example for more information");
            this.errors.append("\r\n");
            this.errors.append(new StringBuffer().append("Technical Error: ").append(e.getMessage()).toString());
            closeQuietly();
            return false;
        }
    }

    public static HttpFetcher getInstance() {
        if (instance == null) {
            instance = new HttpFetcher();
        }
        return instance;
    }

    /**
     * After this, getInstance() builds a new fetcher.
     */
    public static void reset() {
        if (instance != null) {
            instance.closeQuietly();
            instance.buffer = null;
            instance.errors = null;
        }
        instance = null;
    }
}
