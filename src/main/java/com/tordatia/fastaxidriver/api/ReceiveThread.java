/*
 * Delivers received lines to a listener on a thread of its own, so the code that reads them never
 * runs the listener. enqueue adds a line and wakes run, which moves every queued line into a local
 * list and hands them to the listener in arrival order. shutdown drops any queued lines and ends
 * the loop.
 */
package com.tordatia.fastaxidriver.api;

import android.util.Log;

import java.util.ArrayList;

class ReceiveThread extends Thread {

    interface MessageListener {
        void onMessage(String line);
    }

    private final ArrayList<String> queue;
    private boolean stopped = false;
    private MessageListener listener;

    ReceiveThread(MessageListener listener) {
        this.listener = listener;
        this.queue = new ArrayList<>();
        this.start();
    }

    /**
     * run holds this object's monitor except while inside wait, so enqueue and shutdown get in
     * only while it waits; no line or stop can slip in between the empty check and the wait.
     */
    @Override

    public synchronized void run() {
        ArrayList<String> pending = new ArrayList<>();
        while (!stopped) {
            try {
                if (queue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Log.e("RECEIVER", e.toString());
                    }
                }
                synchronized (queue) {
                    pending.clear();
                    while (!queue.isEmpty()) {
                        pending.add(queue.get(0));
                        queue.remove(0);
                    }
                }
                while (!pending.isEmpty()) {
                    String line = pending.get(0);
                    pending.remove(0);
                    if (listener != null)
                        listener.onMessage(line);
                }
            } catch (Exception e) {
                Log.e("RECEIVER", e.toString());
            }
        }
    }

    synchronized void enqueue(String line) {
        synchronized (queue) {
            queue.add(line);
        }
        notify();
    }

    synchronized void shutdown() {
        if (!queue.isEmpty())
            queue.clear();
        stopped = true;
        notifyAll();
    }

}
