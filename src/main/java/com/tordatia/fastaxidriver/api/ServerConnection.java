/*
 * Keeps one TCP session with the selected server: the constructor resolves the address and port
 * and starts the thread, whose run connects, logs in and then reads the socket one line at a time.
 * Each non-empty line updates the last-activity time and goes to a ReceiveThread, which passes it
 * to the listener's onPacket, while outgoing text goes through a SendThread wrapped by the
 * ServerApi session. When the stream ends, a read fails or shutdown closes the socket from another
 * thread, run falls through to cleanup, which stops both helper threads, reports onDisconnected
 * and closes the streams.
 */
package com.tordatia.fastaxidriver.api;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.callbacks.ServiceListener;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ServerConnection extends Thread {

    private final Integer port;

    private boolean killed;

    private ServerApi session;
    private SendThread sender;
    private ReceiveThread receiver;

    private Socket socket = null;
    private InputStreamReader reader = null;
    private InetAddress address;
    private ServiceListener listener;
    /**
     * Milliseconds since the epoch of the connect attempt or of the latest received line; 0 until
     * connect runs.
     */
    private long lastActivity = 0;

    public ServerConnection(ServiceListener listener) {
        try {
            // On failure address stays null and a DISCONNECT broadcast goes out, but the port is
            // still read and the thread still started.
            this.address = InetAddress.getByName(TordaTiaDriver.getServers()[TordaTiaDriver.getServerIndex()]);
        } catch (Exception e) {
            Log.e("ServerThread", e.toString());
            Intent forceExitIntent = new Intent();
            // FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12; it lets the broadcast reach
            // receivers in apps that are in the stopped state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                forceExitIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            forceExitIntent.setAction("DISCONNECT");
            TordaTiaDriver.getAppContext().sendBroadcast(forceExitIntent);
        }
        // Throws NumberFormatException for a non-numeric value, before start is reached.
        this.port = Integer.parseInt(TordaTiaDriver.getServerPort2());

        this.listener = listener;
        this.start();
    }

    @Override
    public void run() {
        killed = false;
        try {
            connect();
            StringBuilder sb = new StringBuilder();
            int byteBuffer;
            while (!killed) {
                sb.delete(0, sb.length());
                // Reads one char at a time until a newline or end of stream; for input "AB\n" sb
                // ends as "AB" and the newline is not kept.
                while ((byteBuffer = reader.read()) != '\n' && byteBuffer != -1)
                    sb.append((char) byteBuffer);
                // A partial line cut off by end of stream is dropped, and run goes on to cleanup.
                if (byteBuffer == -1) break;
                // A bare newline leaves sb empty and is skipped.
                if (sb.length() != 0) {
                    String line = sb.toString();
                    handleLine(line);
                }
            }
        } catch (Exception e) {
            Log.e("ServerThread", e.toString());
        }
        Log.d("ServerThread", "Trying to disconnect...");
        cleanup();
    }

    /**
     * Called from another thread. Closing the socket unblocks the read in run so it can reach
     * cleanup; the reader can only be closed after that, as the blocked read holds its lock.
     */
    public void shutdown() {
        Log.d("ServerThread", "Killing server thread...");
        killed = true;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e("ServerThread", e.toString());
            }
        }
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                Log.e("ServerThread", e.toString());
            }
        }
    }

    public long getLastActivity() {
        return lastActivity;
    }

    private void setLastActivity(long time) {
        lastActivity = time;
    }

    private void connect() throws IOException {
        setLastActivity(System.currentTimeMillis());
        notifyConnecting();
        try {
            socket = new Socket();
            socket.setKeepAlive(true);
            // Waits at most 30000 ms for the connection to open.
            socket.connect(new InetSocketAddress(address, port), 30000);
            notifyConnected();
        } catch (IOException e) {
            // After the broadcast the method carries on; getOutputStream on an unconnected socket
            // throws, which ends run through its catch and cleanup.
            Log.e("ServerThread", e.toString());
            Intent forceExitIntent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                forceExitIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            forceExitIntent.setAction("DISCONNECT");
            TordaTiaDriver.getAppContext().sendBroadcast(forceExitIntent);
        }
        OutputStreamWriter writer = new OutputStreamWriter(socket.getOutputStream(), "UTF8");
        reader = new InputStreamReader(socket.getInputStream(), "UTF8");
        // The writer and reader are made before the helper threads, since SendThread writes with
        // this writer as soon as it has text.
        sender = new SendThread(writer);
        receiver = new ReceiveThread(new ReceiveThread.MessageListener() {
            @Override
            public void onMessage(String line) {
                if (listener != null)
                    listener.onPacket(line);
            }
        });
        session = new ServerApi(sender);
        try {
            String result = session.login(TordaTiaDriver.getSearchQuery(), TordaTiaDriver.getCallSign(), TordaTiaDriver.getPassword());
            Log.d("ServerThread", "authResult = " + result);
        } catch (NumberFormatException e) {
            Log.e("ServerThread", e.toString());
        }
    }

    private void notifyConnected() {
        if (listener != null)
            listener.onConnected();
    }

    private void notifyConnecting() {
        if (listener != null)
            listener.onConnecting();
    }

    /**
     * Called only at the end of run. Both shutdowns clear their queues, so unsent and undelivered
     * lines are dropped. reader and socket are set to null so a later shutdown skips closing them.
     */
    private void cleanup() {
        if (sender != null)
            sender.shutdown();
        if (receiver != null)
            receiver.shutdown();
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                Log.e("ServerThread", e.toString());
            }
            reader = null;
        }

        if (listener != null) listener.onDisconnected();
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e("ServerThread", e.toString());
            }
            socket = null;
        }
    }

    private void handleLine(String line) {
        // The time is updated before queuing, so getLastActivity reflects a line even before the
        // listener has seen it.
        setLastActivity(System.currentTimeMillis());
        receiver.enqueue(line);
    }

    public void sendKeepAlive() {
        // Before connect has created session nothing is sent, yet onPingResponse is still
        // reported.
        if (session != null)
            session.sendDriverKeepAlive();
        if (listener != null)
            listener.onPingResponse();
    }

}
