/*
 * Plays event and navigation voice prompts one at a time for broadcasts that carry a type and an
 * optional sound extra, and vibrates for event types when the settings allow it. CommandReceiver
 * maps each type to a play method, which reads per-category flags from
 * TordaTiaDriver.getCityInfo() and calls enqueue. A worker thread started in onStartCommand drains
 * the shared queue and hands each entry to playSound. The static ready flag makes playback serial:
 * playSound closes it, and it reopens after a skipped sound, a failed load, or the measured length
 * plus 100 ms after play is called. Entries enqueued before the first start command wait in the
 * queue until the worker exists.
 */
package com.tordatia.fastaxidriver.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.models.LabeledFlag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class ServicePlayer extends Service {
    
    /**
     * Folder on external storage holding downloaded sounds in its sectors, cars and taximeter
     * subfolders; it already ends with a separator, and the path builders below add another after
     * it.
     */
    private static final String baseDir = Environment.getExternalStorageDirectory() + File.separator + "com.tordatia.fastaxidriver" + File.separator;
    /**
     * Playback gate: false from the moment playSound begins until its sound has finished, been
     * skipped or failed to load. The worker polls it every 10 ms before starting the next entry.
     * Static, so it is shared by every instance of the service in the process.
     */
    private static boolean ready = true;
    /**
     * Built once in onStartCommand; null before the first start and after onDestroy.
     */
    private SoundPool soundPool;
    /**
     * Set only by onDestroy; the worker loop tests it before each pass.
     */
    private boolean stopped = false;
    private CommandReceiver receiver = null;
    /**
     * Prefix for bundled raw resource names, one of en, ru or uk; recomputed on every start
     * command.
     */
    private String language;
    /**
     * FIFO of pending sounds, guarded by its own monitor: enqueue appends and notifies, and the
     * worker removes entries from the front. Each label is either a resource name or a file path
     * without extension, and the flag tells which (true means bundled).
     */
    private final ArrayList<LabeledFlag> queue = new ArrayList<LabeledFlag>();

    /**
     * Id returned by the latest load, read by the load-complete listener, which plays only when it
     * is non-zero.
     */
    private int soundId = 0;

    public ServicePlayer() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable: the service is only started, and its commands arrive as broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("SoundPlayer", "Started");
        // Registered once per instance. Because of the permission argument, only senders holding
        // TordaTiaDriver.BROADCAST_PERMISSION reach it, and only with the action SOUND.
        if (receiver == null) {
            receiver = new CommandReceiver();
            registerReceiver(receiver, new IntentFilter("SOUND"), TordaTiaDriver.BROADCAST_PERMISSION, null);
        }
    }

    @Override
    public void onDestroy() {
        // Checked by the worker loop, so it exits after its current pass. The notify wakes it if
        // it waits on an empty queue.
        stopped = true;
        synchronized (queue) {
            queue.notify();
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        // Releasing the pool frees every sample still loaded; playSound checks for null before it
        // installs its listener.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        Log.d("SoundPlayer", "Finished");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final ArrayList<LabeledFlag> batch = new ArrayList<LabeledFlag>();
        // Example: a device language of de falls back to en, while uk stays uk, so bundled names
        // then look like uk_turn_left.
        language = Locale.getDefault().getLanguage();
        if (!language.equals("en") && !language.equals("ru") && !language.equals("uk"))
            language = "en";
        // A repeated start (the main screen made again) takes the language but keeps the pool and
        // worker already running.
        if (soundPool != null)
            return START_STICKY;
        // At most one stream plays at a time on the music stream; the last argument is the source
        // quality, 0.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // The worker takes the whole queue under the lock in one step, then plays the batch
        // outside it, so broadcasts can keep enqueueing meanwhile.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (!stopped) {
                    try {
                        synchronized (queue) {
                            // Waits only when the queue is empty; a notify from enqueue or
                            // onDestroy wakes it. If it wakes with nothing queued, the batch stays
                            // empty and the loop tests stopped again.
                            if (queue.isEmpty()) {
                                try {
                                    queue.wait();
                                } catch (InterruptedException ex) {
                                    Log.d("SoundPlayer", toString());
                                }
                            }
                            // The same list is reused on every pass; if an exception ended the
                            // previous pass mid-batch, its leftover entries are dropped here.
                            batch.clear();
                            while (!queue.isEmpty()) {
                                batch.add(queue.get(0));
                                queue.remove(0);
                            }
                        }
                        while (!batch.isEmpty()) {
                            // Waits until the previous sound reopens the gate before starting this
                            // one.
                            while (!ready)
                                Thread.sleep(10);
                            final String sound = batch.get(0).getLabel();
                            final boolean bundled = batch.get(0).isEnabled();
                            batch.remove(0);
                            // Each sound runs on its own thread, so the worker is not blocked
                            // while the length is measured and the sample loads.
                            new Thread(new Runnable() {
                                public void run() {
                                    playSound(sound, bundled);
                                }
                            }).start();
                            // The pause gives the new thread time to close the gate before the
                            // worker checks ready again, and spaces starts at least one second
                            // apart. Example: for a 2500 ms clip, the worker wakes after 1000 ms,
                            // finds the gate closed, and starts the next entry on the first 10 ms
                            // poll after ready returns, about 2600 ms after play is called.
                            Thread.sleep(1000);
                        }
                    } catch (Exception ex) {
                        // Any failure, including an interrupted sleep, ends only this pass; the
                        // loop continues while stopped is false.
                        Log.d("SoundPlayer", ex.toString());
                    }
                }
            }
        });
        thread.start();
        // Sticky, so the system restarts the service after killing it. The intent is never read
        // here, so a null restart intent takes the same path.
        return START_STICKY;
    }

    /**
     * Turns one broadcast into at most one play call, chosen by its type extra.
     */
    private class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String type = intent.getStringExtra("type");
                String sound = intent.getStringExtra("sound");
                Log.d("SoundPlayer", "Got new type = " + type + ", sound = " + sound);
                // A missing or empty type ends handling; a type not listed in the switch is
                // ignored without a log.
                if (type == null || type.isEmpty())
                    return;
                switch (type) {
                    case "freeOrderSector":
                        // The four types that need the sound extra (sector, car type, taximeter,
                        // distance) do nothing at all when it is null, vibration included.
                        if (sound != null) playSector(sound);
                        break;
                    case "freeOrderCarType":
                        if (sound != null) playCar(sound);
                        break;
                    case "freeOrderTaken":
                        playOrderTaken();
                        break;
                    case "orderFromSector":
                        playOrderFromSector();
                        break;
                    case "orderCanceled":
                        playOrderCanceled();
                        break;
                    case "orderTransferred":
                        playOrderTransferred();
                        break;
                    case "orderYours":
                        playOrderYours();
                        break;
                    case "newMessage":
                        playNewMessage();
                        break;
                    case "connectServer":
                        playConnect();
                        break;
                    case "disconnectServer":
                        playDisconnect();
                        break;
                    case "foundSatellites":
                        playFoundSatellites();
                        break;
                    case "lostSatellites":
                        playLostSatellites();
                        break;
                    case "taximeterSound":
                        if (sound != null) playTaximeter(sound);
                        break;
                    case "distance":
                        if (sound != null) playDistance(sound);
                        break;
                    case "turn_left":
                        playTurnLeft();
                        break;
                    case "turn_right":
                        playTurnRight();
                        break;
                    case "sharp_left":
                        playSharpLeft();
                        break;
                    case "sharp_right":
                        playSharpRight();
                        break;
                    case "slight_left":
                        playSlightLeft();
                        break;
                    case "slight_right":
                        playSlightRight();
                        break;
                    // The hyphenated type maps to the resource name u_turn.
                    case "u-turn":
                        playUTurn();
                        break;
                    case "continue":
                        playContinue();
                        break;
                    case "roundabout1":
                        playRoundabout1();
                        break;
                    case "roundabout2":
                        playRoundabout2();
                        break;
                    case "roundabout3":
                        playRoundabout3();
                        break;
                    case "roundabout4":
                        playRoundabout4();
                        break;
                    case "roundabout5":
                        playRoundabout5();
                        break;
                    case "roundabout6":
                        playRoundabout6();
                        break;
                    case "roundabout7":
                        playRoundabout7();
                        break;
                    case "roundabout8":
                        playRoundabout8();
                        break;
                    case "finished":
                        playFinished();
                        break;
                    case "after":
                        playAfter();
                        break;
                    case "in":
                        playIn();
                        break;
                }
            } catch (Exception ex) {
                // One bad broadcast is logged here and does not propagate out of onReceive.
                Log.e("SoundPlayer", ex.toString());
            }
        }
    }

    /**
     * bundled true means sound is a raw resource name. False means it is a file path without ".mp3".
     */
    private void enqueue(String sound, boolean bundled) {
        // The notify wakes the worker if it waits on an empty queue. A notify with no waiter is
        // lost, but the worker tests isEmpty before waiting, so the entry is still seen.
        synchronized (queue) {
            queue.add(new LabeledFlag(sound, bundled));
            queue.notify();
        }
    }

    /**
     * Sector files live at baseDir/sectors/<sound>.mp3 but are queued without the extension, which
     * playSound and getSoundDuration add back. A missing file, or a name that resolves outside
     * sectors, falls back to the bundled new_order prompt when free-order sound is on. Vibration
     * follows its own flag, whether or not anything was queued.
     */
    private void playSector(String sound) {
        String sector = baseDir + File.separator + "sectors" + File.separator + sound;
        File file = new File(sector + ".mp3");
        if (file.exists() && isInside(new File(baseDir, "sectors"), file) && TordaTiaDriver.getCityInfo().getFreeOrderSound())
            enqueue(sector, false);
        else if (TordaTiaDriver.getCityInfo().getFreeOrderSound())
            enqueue("new_order", true);
        if (TordaTiaDriver.getCityInfo().getFreeOrderVibro())
            vibrate();
    }

    /**
     * Same checks as playSector but with no bundled fallback: a missing car file, or one outside
     * cars, queues nothing.
     */
    private void playCar(String sound) {
        String cartype = baseDir + File.separator + "cars" + File.separator + sound;
        File file = new File(cartype + ".mp3");
        if (file.exists() && isInside(new File(baseDir, "cars"), file) && TordaTiaDriver.getCityInfo().getFreeOrderSound())
            enqueue(cartype, false);
        if (TordaTiaDriver.getCityInfo().getFreeOrderVibro())
            vibrate();
    }

    /**
     * Free-order flags govern this event; the next four methods use the mandatory-order flags
     * instead.
     */
    private void playOrderTaken() {
        if (TordaTiaDriver.getCityInfo().getFreeOrderSound())
            enqueue("order_taken", true);
        if (TordaTiaDriver.getCityInfo().getFreeOrderVibro())
            vibrate();
    }

    private void playOrderFromSector() {
        if (TordaTiaDriver.getCityInfo().getMandatoryOrderSound())
            enqueue("order_from_sector", true);
        if (TordaTiaDriver.getCityInfo().getMandatoryOrderVibro())
            vibrate();
    }

    private void playOrderCanceled() {
        if (TordaTiaDriver.getCityInfo().getMandatoryOrderSound())
            enqueue("order_canceled", true);
        if (TordaTiaDriver.getCityInfo().getMandatoryOrderVibro())
            vibrate();
    }

    private void playOrderTransferred() {
        if (TordaTiaDriver.getCityInfo().getMandatoryOrderSound())
            enqueue("order_transferred", true);
        if (TordaTiaDriver.getCityInfo().getMandatoryOrderVibro())
            vibrate();
    }

    private void playOrderYours() {
        if (TordaTiaDriver.getCityInfo().getMandatoryOrderSound())
            enqueue("order_yours", true);
        if (TordaTiaDriver.getCityInfo().getMandatoryOrderVibro())
            vibrate();
    }

    private void playNewMessage() {
        if (TordaTiaDriver.getCityInfo().getMessagesSound())
            enqueue("new_message", true);
        if (TordaTiaDriver.getCityInfo().getMessagesVibro())
            vibrate();
    }

    /**
     * Connect, disconnect, both satellite events and the taximeter all share the other-events
     * flags.
     */
    private void playConnect() {
        if (TordaTiaDriver.getCityInfo().getOtherEventsSound())
            enqueue("connect", true);
        if (TordaTiaDriver.getCityInfo().getOtherEventsVibro())
            vibrate();
    }

    private void playDisconnect() {
        if (TordaTiaDriver.getCityInfo().getOtherEventsSound())
            enqueue("disconnect", true);
        if (TordaTiaDriver.getCityInfo().getOtherEventsVibro())
            vibrate();
    }

    private void playFoundSatellites() {
        if (TordaTiaDriver.getCityInfo().getOtherEventsSound())
            enqueue("found_satellites", true);
        if (TordaTiaDriver.getCityInfo().getOtherEventsVibro())
            vibrate();
    }

    private void playLostSatellites() {
        if (TordaTiaDriver.getCityInfo().getOtherEventsSound())
            enqueue("lost_satellites", true);
        if (TordaTiaDriver.getCityInfo().getOtherEventsVibro())
            vibrate();
    }

    /**
     * No fallback: only an existing file inside the taximeter folder is queued.
     */
    private void playTaximeter(String sound) {
        String taximeter = baseDir + File.separator + "taximeter" + File.separator + sound;
        File file = new File(taximeter + ".mp3");
        if (file.exists() && isInside(new File(baseDir, "taximeter"), file) && TordaTiaDriver.getCityInfo().getOtherEventsSound())
            enqueue(taximeter, false);
        if (TordaTiaDriver.getCityInfo().getOtherEventsVibro())
            vibrate();
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
     * test. Example: a sector sound of ../cars/x resolves to baseDir/cars/x.mp3, which does not
     * start with baseDir/sectors/, so the result is false. The appended separator keeps a sibling
     * folder such as sectors2 from matching. An IOException while resolving counts as outside.
     */
    private static boolean isInside(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Distance prompts are bundled resources named by the value plus m: sound 500 with language ru
     * loads ru_500m. Navigation prompts never vibrate.
     */
    private void playDistance(String sound) {
        if (TordaTiaDriver.getCityInfo().isNavigationVoiceEnabled())
            enqueue(sound + "m", true);
    }

    private void playTurnLeft() {
        if (TordaTiaDriver.getCityInfo().isNavigationVoiceEnabled())
            enqueue("turn_left", true);
    }

    private void playTurnRight() {
        if (TordaTiaDriver.getCityInfo().isNavigationVoiceEnabled())
            enqueue("turn_right", true);
    }

    private void playSharpLeft() {
        if (TordaTiaDriver.getCityInfo().isNavigationVoiceEnabled())
            enqueue("sharp_left", true);
    }

    private void playSharpRight() {
        if (TordaTiaDriver.getCityInfo().isNavigationVoiceEnabled())
            enqueue("sharp_right", true);
    }

    private void playSlightLeft() {
        if (TordaTiaDriver.getCityInfo().isNavigationVoiceEnabled())
            enqueue("slight_left", true);
    }

    private void playSlightRight() {
        if (TordaTiaDriver.getCityInfo().isNavigationVoiceEnabled())
            enqueue("slight_right", true);
    }

    private void playUTurn() {
        if (TordaTiaDriver.getCityInfo().isNavigationVoiceEnabled())
            enqueue("u_turn", true);
    }

    private void playContinue() {
        if (TordaTiaDriver.getCityInfo().isNavigationVoiceEnabled())
            enqueue("continue", true);
    }

    /**
     * Roundabout prompts one to eight each have their own resource, chosen by the type's number.
     */
    private void playRoundabout1() {
        if (TordaTiaDriver.getCityInfo().isNavigationVoiceEnabled())
            enqueue("roundabout1", true);
    }

    private void playRoundabout2() {
        if (TordaTiaDriver.getCityInfo().isNavigationVoiceEnabled())
            enqueue("roundabout2", true);
    }

    private void playRoundabout3() {
        if (TordaTiaDriver.getCityInfo().isNavigationVoiceEnabled())
            enqueue("roundabout3", true);
    }

    private void playRoundabout4() {
        if (TordaTiaDriver.getCityInfo().isNavigationVoiceEnabled())
            enqueue("roundabout4", true);
    }

    private void playRoundabout5() {
        if (TordaTiaDriver.getCityInfo().isNavigationVoiceEnabled())
            enqueue("roundabout5", true);
    }

    private void playRoundabout6() {
        if (TordaTiaDriver.getCityInfo().isNavigationVoiceEnabled())
            enqueue("roundabout6", true);
    }

    private void playRoundabout7() {
        if (TordaTiaDriver.getCityInfo().isNavigationVoiceEnabled())
            enqueue("roundabout7", true);
    }

    private void playRoundabout8() {
        if (TordaTiaDriver.getCityInfo().isNavigationVoiceEnabled())
            enqueue("roundabout8", true);
    }

    private void playFinished() {
        if (TordaTiaDriver.getCityInfo().isNavigationVoiceEnabled())
            enqueue("finished", true);
    }

    private void playAfter() {
        if (TordaTiaDriver.getCityInfo().isNavigationVoiceEnabled())
            enqueue("after", true);
    }

    private void playIn() {
        if (TordaTiaDriver.getCityInfo().isNavigationVoiceEnabled())
            enqueue("in", true);
    }

    /**
     * Measures the duration before loading so the gate can be reopened after playback. Loads
     * either the bundled resource language_sound or the file sound + ".mp3", depending on bundled.
     */
    private void playSound(String sound, boolean bundled) {
        // Closed before anything else, so the worker, after its one-second pause, waits for this
        // sound.
        ready = false;
        final long duration = getSoundDuration(sound, bundled);
        // A sound that cannot be opened is skipped, and the gate reopens for the next one.
        if (duration < 0) {
            ready = true;
            return;
        }
        try {
            // An unknown bundled name gives id 0, but getSoundDuration has already returned -1 for
            // that case, so this branch only sees resources that exist.
            if (bundled)
                soundId = soundPool.load(getApplicationContext(), getResources().getIdentifier(language + "_" + sound, "raw", getPackageName()), 0);
            else
                soundId = soundPool.load(sound + ".mp3", 0);
        } catch (Exception ex) {
            Log.e("SoundPlayer", ex.toString());
            // Nothing loads, so no listener reopens the gate: reopen it here, or no sound plays again.
            ready = true;
        }
        // The listener is installed again on every call and replaces the previous one, so the
        // latest listener handles each load completion on the shared pool.
        if (soundPool != null)
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    if (soundId != 0) {
                        try {
                            // Loop count 0 means each sound plays exactly once.
                            soundPool.play(soundId, 1, 1, 0, 0, 1);
                        } catch (Exception ex) {
                            Log.e("SoundPlayer", ex.toString());
                        }
                        // The gate reopens 100 ms after the measured length: an 1800 ms clip
                        // reopens it about 1900 ms after play is called, with the sample unloaded
                        // first.
                        new Thread(new Thread() {
                            public void run() {
                                try {
                                    sleep(duration + 100);
                                } catch (InterruptedException ex) {
                                    Log.e("SoundPlayer", ex.toString());
                                }
                                // Each playback loads its own sample: free it once it has played.
                                pool.unload(sampleId);
                                ready = true;
                            }
                        }).start();
                    }
                }
            });
    }

    /**
     * Vibrates for 5000 ms; if the system returns no vibrator service, nothing happens.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null)
            vibrator.vibrate(5000);
    }

    /**
     * Returns milliseconds, or -1 when the sound cannot be opened. The player is created only to
     * read the length and is released right away.
     */
    private long getSoundDuration(String sound, boolean bundled) {
        MediaPlayer mediaPlayer;
        if (bundled) {
            int id = getResources().getIdentifier(language + "_" + sound, "raw", getPackageName());
            // create throws for id 0 (no such resource), where for a file it cannot open it gives null.
            mediaPlayer = id != 0 ? MediaPlayer.create(getApplicationContext(), id) : null;
        } else {
            Uri fileUri = Uri.fromFile(new File(sound + ".mp3"));
            mediaPlayer = MediaPlayer.create(getApplicationContext(), fileUri);
        }
        // Null covers both a bundled name with no resource and a file that create could not open.
        if (mediaPlayer == null)
            return -1;
        // getDuration gives -1 when no length is available, and playSound treats that the same as
        // a sound it cannot open.
        int duration = mediaPlayer.getDuration();
        // Reset and release free the native player at once, since it was needed only for the
        // length.
        mediaPlayer.reset();
        mediaPlayer.release();
        return duration;
    }

}
