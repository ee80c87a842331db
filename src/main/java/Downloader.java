/*
 * Fetches a URL over HTTP on a background thread into a byte array and reports to an optional
 * listener. startDownload stores the URL and starts a thread whose run calls download. download
 * reads byte by byte and publishes percentages while the length is known. It keeps the bytes in
 * data and their count in textLen for getText. Listener calls use state 0 at the start, 2 with a
 * percentage, 1 when finished, and 3 with 101 on failure.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class Downloader extends Thread
{
    public String url;
    DownloadListener listener;
    private int progress;
    public byte[] data;
    private boolean isCanceled;
    private int textLen;
    
    /**
     * Runs this object's run method on a new thread rather than starting this thread itself; a
     * conversion error is ignored and leaves url unchanged.
     */
    public void startDownload(String string) {
        try {
            string = new String(string.getBytes("UTF-8"));
            this.url = string;
            System.out.println(string);
        }
        catch (Exception ex) {}
        this.progress = 0;
        new Thread(this).start();
    }
    
    public int getProgress() {
        return this.progress;
    }
    
    public void run() {
        try {
            this.download(this.url);
        }
        catch (IOException ex2) {}
    }
    
    public void download(final String s) throws IOException {
        HttpConnection connection = null;
        InputStream stream = null;
        this.notifyListener(0, 0);
        this.progress = 0;
        try {
            connection = (HttpConnection)Connector.open(s, Connector.READ_WRITE);
            connection.setRequestProperty("X-Online-Host", "portal.example:80");
            stream = connection.openInputStream();
            // Without a Content-Length the length is -1, so reading starts with a 1024-byte buffer
            // that doubles when full and is trimmed to the byte count at the end.
            int length = (int)connection.getLength();
            final boolean sized = length != -1;
            if (length == -1) {
                length = 1024;
            }
            this.data = new byte[length];
            int count = 0;
            this.textLen = 0;
            int read;
            // A reply other than 200 drops the buffer and reports failure before any body is read.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                stream.close();
                connection.close();
                this.data = null;
                System.gc();
                this.notifyListener(3, 101);
                return;
            }
            while ((read = stream.read()) != -1) {
                ++this.textLen;
                if (count == this.data.length) {
                    final byte[] grown = new byte[count * 2];
                    System.arraycopy(this.data, 0, grown, 0, count);
                    this.data = grown;
                }
                this.data[count] = (byte)read;
                // With a known length, reading stops at that many bytes; the cancel flag also ends
                // reading after the current byte.
                if ((++count >= length && sized) || this.isCanceled) {
                    break;
                }
                // Reports only when the whole percentage changes; with length 200, the third byte
                // gives 1 percent.
                if (sized && count * 100 / length != this.progress) {
                    this.progress = count * 100 / length;
                    this.notifyListener(2, count * 100 / length);
                }
            }
            if (!sized) {
                this.data = GameCanvas.copyBytes(this.data, 0, count);
            }
            this.progress = 100;
            this.notifyListener(2, this.progress);
            this.notifyListener(1, 0);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.notifyListener(3, 101);
        }
        finally {
            // A null stream or connection here means opening failed, so failure is reported again
            // after the catch block has reported it.
            if (stream == null) {
                this.notifyListener(3, 101);
            }
            else {
                stream.close();
            }
            if (connection == null) {
                this.notifyListener(3, 101);
            }
            else {
                connection.close();
            }
            System.gc();
        }
    }
    
    /**
     * Uses textLen, the number of bytes read, so unused buffer space is left out; the bytes are
     * decoded with the platform default charset.
     */
    public String getText() {
        return new String(GameCanvas.copyBytes(this.data, 0, this.textLen)).trim();
    }
    
    protected final void notifyListener(final int n, final int n2) {
        if (this.listener != null) {
            this.listener.onProgress(n, n2);
        }
    }
    
    public void setListener(final DownloadListener listener) {
        this.listener = listener;
    }
}
