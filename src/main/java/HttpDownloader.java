/*
 * Runs one HTTP or HTTPS request at a time on a background thread and reports its progress through
 * static fields that every instance shares. A caller queues a request with startRequest, which
 * sets phase to 1. The polling loop in run picks that up and calls performRequest, which may
 * upload a POST body and then uses readResponse to collect the reply into response for
 * takeResponse. Each chunk moved refills timeLeft, and the caller's periodic tick counts it down
 * and aborts the request at zero. abort can also be called directly, and the worker notices the
 * aborted flag between chunks.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;

public class HttpDownloader implements Runnable {
    /**
     * Progress code set along the way: 0 once the worker starts, 1 when queued, 2 while
     * connecting, 3 while uploading, 4 while reading, 5 on failure or abort, and 6 after a 200
     * reply.
     */
    public int state;
    /**
     * Outcome code: 3 while a request runs, 0 on a 200 reply, 1 after abort and 2 after a timeout.
     */
    public static int status;
    /**
     * progress counts the bytes moved in the current upload or download, and total is their
     * expected size, taken from the POST body or from the reply length.
     */
    public static int progress;
    public static int total;
    /**
     * timeLeft is refilled to timeout on every chunk and counted down by tick; a timeout of 0
     * leaves timeLeft at 0, so tick never fires.
     */
    private static long timeout;
    private static long timeLeft;
    private static Thread thread;
    Connection connection = null;
    private static String url;
    private static byte[] postData;
    /**
     * Command for the worker loop: 0 means idle, 1 starts the queued request and 2 makes the loop
     * return.
     */
    int phase = 0;
    boolean aborted;
    /**
     * True from the start of performRequest until its finally block, so abort can tell whether the
     * worker is still using response.
     */
    boolean busy;
    private static byte[] response;

    /**
     * Only records the request and sets phase to 1; the already running worker starts it within
     * its 100 ms poll, so startWorker must have run first. A null body skips the POST setup.
     */
    public void startRequest(String destination, byte[] body) {
        this.connection = null;
        timeLeft = timeout;
        total = 0;
        progress = 0;
        this.state = 1;
        reset();
        this.phase = 1;
        url = destination;
        postData = body;
    }

    public HttpDownloader() {
        startWorker();
    }

    public void startWorker() {
        this.state = 0;
        thread = new Thread(this);
        thread.start();
    }

    public static void setTimeout(long timeMillis) {
        timeout = timeMillis;
    }

    public void reset() {
        response = null;
        this.aborted = false;
        progress = 0;
    }

    /**
     * elapsed must use the same unit as timeout. Example: with timeout 5000 and no chunk arriving,
     * two ticks of 3000 leave 2000 and then -1000, which pins timeLeft at 0, aborts with status 2
     * (replacing abort's 1), sets phase 2 so a run loop that reads it returns, and starts a new
     * thread on this object.
     */
    public void tick(long elapsed) {
        if (timeLeft != 0) {
            timeLeft -= elapsed;
            if (timeLeft <= 0) {
                timeLeft = 0;
                abort();
                status = 2;
                thread = null;
                this.aborted = true;
                this.state = 5;
                this.phase = 2;
                System.gc();
                thread = new Thread(this);
                thread.start();
            }
        }
    }

    public void abort() {
        // Sets the 4 bit of GameCanvas.statusFlags, which performRequest clears when a request
        // begins.
        GameCanvas.statusFlags |= 4;
        this.aborted = true;
        status = 1;
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (Exception e) {
        }
        // While the worker is inside performRequest, response is left alone and its chunk loops
        // see aborted and throw; otherwise response and progress are cleared at once.
        if (!this.busy) {
            reset();
        }
    }

    public void run() {
        // Polls every 100 ms while phase is 0. phase goes back to 0 before performRequest runs,
        // and requests run one after another on this thread.
        while (true) {
            if (this.phase == 0) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            } else {
                switch (this.phase) {
                    case 1:
                        this.aborted = false;
                        this.state = 2;
                        // Refills the countdown so it runs from the moment of connecting rather
                        // than from queueing.
                        timeLeft = timeout;
                        this.phase = 0;
                        performRequest();
                        break;
                    case 2:
                        this.phase = 0;
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Hands the reply over and clears the field, so a second call returns null until another read
     * completes.
     */
    public static byte[] takeResponse() {
        byte[] result = response;
        response = null;
        return result;
    }

    private void performRequest() {
        String endpoint = url;
        this.busy = true;
        String resourceLocator = new StringBuffer().append("http://").append(endpoint).toString();
        if (endpoint.startsWith("http://") || endpoint.startsWith("https://")) {
            resourceLocator = endpoint;
        }
        InputStream stream = null;
        OutputStream uploadStream = null;
        Connection pendingConnection = null;
        this.state = 2;
        status = 3;
        try {
            GameCanvas.statusFlags &= -5;
            // Any "https:" in the locator selects the HttpsConnection cast; every later call goes
            // through the HttpConnection interface.
            if (resourceLocator.indexOf("https:") != -1) {
                pendingConnection = (HttpsConnection) Connector.open(resourceLocator);
            } else {
                pendingConnection = (HttpConnection) Connector.open(resourceLocator);
            }
            this.connection = pendingConnection;
            // connection is set only after open returns, so an abort during open could not close
            // it; the flag is checked here instead.
            if (this.aborted) {
                GameCanvas.statusFlags |= 4;
                this.state = 5;
                throw new Exception("Aborted reading");
            }
            if (postData != null) {
                try {
                    ((HttpConnection) pendingConnection).setRequestMethod("POST");
                    ((HttpConnection) pendingConnection).setRequestProperty("Content-length", new StringBuffer().append("").append(postData.length).toString());
                    ((HttpConnection) pendingConnection).setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    this.state = 3;
                    if (resourceLocator.startsWith("http://")) {
                        uploadStream = ((HttpConnection) pendingConnection).openOutputStream();
                    }
                    if (resourceLocator.startsWith("https://")) {
                        uploadStream = ((HttpsConnection) pendingConnection).openOutputStream();
                    }
                    DataOutputStream dataOut = new DataOutputStream(uploadStream);
                    total = postData.length;
                    progress = 0;
                    if (total > 0) {
                        // Sends the body in chunks of at most 1024 bytes, refilling timeLeft and
                        // pausing 50 ms after each one. A 2500-byte body goes out as 1024, 1024
                        // and 452.
                        while (progress < total) {
                            timeLeft = timeout;
                            int length = total - progress < 1024 ? total - progress : 1024;
                            dataOut.write(postData, progress, length);
                            progress = progress + length;
                            if (this.aborted) {
                                GameCanvas.statusFlags |= 4;
                                throw new Exception("Aborted reading");
                            }
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                            }
                        }
                        postData = null;
                    }
                    uploadStream.flush();
                } catch (Exception e) {
                }
            }
            stream = ((HttpConnection) pendingConnection).openInputStream();
            // getLength gives -1 when the server sends no length, which sends readResponse down
            // its read-until-end path.
            total = (int) ((HttpConnection) pendingConnection).getLength();
            progress = 0;
            readResponse(stream);
            // The body is stored before the code is checked, so a non-200 reply still leaves its
            // bytes in response while state becomes 5.
            if (((HttpConnection) pendingConnection).getResponseCode() != 200) {
                this.state = 5;
            } else {
                this.state = 6;
                status = 0;
            }
        } catch (Exception e) {
            this.state = 5;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
                if (pendingConnection != null) {
                    pendingConnection.close();
                    this.connection = null;
                }
                if (uploadStream != null) {
                    uploadStream.close();
                }
            } catch (Exception e) {
            }
            this.busy = false;
        }
        // Sets the 4 bit of GameCanvas.statusFlags again once the request is over, whatever the
        // outcome.
        GameCanvas.statusFlags |= 4;
    }

    /**
     * With a positive total it fills an array of exactly that size in reads of at most 1024 bytes,
     * and it throws "Short reading" if the stream ends early. Otherwise it copies 512-byte reads
     * into a growing buffer until the end of the stream. Both paths refill timeLeft on each read,
     * check aborted and pause 50 ms. response is set only after the whole body has arrived, so an
     * aborted or failed read leaves it null.
     */
    private final void readResponse(InputStream stream) throws Exception {
        this.state = 4;
        response = null;
        progress = 0;
        if (total > 0) {
            byte[] body = new byte[total];
            while (progress < total) {
                timeLeft = timeout;
                int length = total - progress < 1024 ? total - progress : 1024;
                // read may return fewer bytes than asked, and progress advances by the actual
                // count, so a 3000-byte body can take more than three reads.
                int read = stream.read(body, progress, length);
                if (read == -1) {
                    throw new Exception("Short reading");
                }
                progress = progress + read;
                if (this.aborted) {
                    GameCanvas.statusFlags |= 4;
                    throw new Exception("Aborted reading");
                }
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }
            response = body;
        } else {
            byte[] chunk = new byte[512];
            ByteArrayOutputStream copyBuffer = new ByteArrayOutputStream();
            while (true) {
                timeLeft = timeout;
                int read = stream.read(chunk);
                if (read == -1) {
                    response = copyBuffer.toByteArray();
                    // total keeps its unknown value on this path, so progress alone reports the
                    // final size.
                    progress = response.length;
                    copyBuffer = null;
                    return;
                }
                copyBuffer.write(chunk, 0, read);
                progress = progress + read;
                if (this.aborted) {
                    GameCanvas.statusFlags |= 4;
                    throw new Exception("Aborted reading");
                }
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }
        }
    }
}
