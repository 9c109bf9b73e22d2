package com.tordatia.fastaxidriver.api;

import android.util.Log;

import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Writes queued messages to the server on its own thread, one line each, in enqueue order. It
 * starts itself in the constructor.
 */
class SendThread extends Thread {

    private final ArrayList<String> queue;

    private final OutputStreamWriter writer;

    private boolean stopped = false;

    SendThread(OutputStreamWriter outputStreamWriter) {
        this.queue = new java.util.ArrayList<>();
        this.writer = outputStreamWriter;
        this.start();
    }

    @Override
    public void run() {
        ArrayList<String> pending = new ArrayList<>();
        while (!stopped) {
            try {
                // run holds this thread's monitor only for the check and the wait, not while it
                // writes, so enqueue and shutdown never wait for a slow socket. They hold the monitor
                // too, so no message or stop is lost between the check and the wait.
                synchronized (this) {
                    if (queue.isEmpty() && !stopped) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            Log.e("SENDER", e.toString());
                        }
                    }
                }
                synchronized (queue) {
                    pending.clear();
                    while (!queue.isEmpty()) {
                        pending.add(queue.get(0));
                        queue.remove(0);
                    }
                }
                // Each message gets its newline terminator and is flushed right away, so the
                // server receives it without waiting for more output.
                while (!pending.isEmpty()) {
                    String text = pending.get(0);
                    synchronized (writer) {
                        writer.write(text + "\n");
                        writer.flush();
                    }
                    pending.remove(0);
                }
            } catch (Exception e) {
                Log.e("SENDER", e.toString());
            }
        }
    }

    synchronized void enqueue(String text) {
        synchronized (queue) {
            // The newline ends a message, so embedded newlines are sent as spaces: "a\nb" goes out
            // as "a b\n".
            queue.add(text.replace('\n', ' '));
        }
        notify();
    }

    synchronized void shutdown() {
        synchronized (queue) {
            if (!queue.isEmpty())
                queue.clear();
        }
        stopped = true;
        notifyAll();
    }

}
