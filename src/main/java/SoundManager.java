/*
 * Plays game music tracks through MIDP media Players and rate-limits device vibration. Each track
 * number owns one slot in players, sized menuTrack+1 so the menu tune takes the last slot, and
 * loadTrack/loadPlayer fill slots lazily from resources. requestTrack either queues the track in
 * pendingTrack for the background loop in run or plays it at once. Both routes end in play, which
 * applies the interruption rules, stops the current player, prepares the new one and starts it.
 * create must run before startThread, because the thread is built on instance; shutdown ends the
 * loop and closes every player.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager implements Runnable {
    /**
     * Keeps run looping; shutdown clears it.
     */
    static boolean looping = true;
    static Thread thread = null;

    /**
     * Its class is used to look up audio resources.
     */
    static GameCanvas2 host;
    static boolean preemptLower = true;
    static boolean holdCurrent = false;
    /**
     * When set, menuTrack is forced to 6 before any slot array is sized.
     */
    static boolean fixedTrackCount = false;

    static Player[] players;
    /**
     * Track that play gives a loop count of 100.
     */
    static int loopTrack = -1;
    static int currentTrack = -1;
    /**
     * Track the worker makes current when nothing is playing; run does this only after it has
     * handled some track.
     */
    static int requestedTrack = -1;
    /**
     * Handoff between requestTrack and run, guarded by the SoundManager class lock; -1 means
     * nothing is queued.
     */
    static int pendingTrack = -1;
    /**
     * When set, loaded players are only realized and prepare does the prefetch, and play
     * deallocates the player it leaves.
     */
    static boolean deferPrefetch = false;
    /**
     * With deferPrefetch, lets run deallocate the last track once it is idle and no track is
     * requested.
     */
    static boolean stopWhenIdle = false;
    /**
     * When false, no thread is started and requests play on the caller's thread.
     */
    static boolean threaded = true;

    /**
     * Earliest time in ms at which vibrate will act again.
     */
    static long nextVibrateTime = 0;
    static SoundManager instance;

    public SoundManager(GameCanvas2 host) {
        SoundManager.host = host;

        if (fixedTrackCount) {
            GameCanvas2.menuTrack = 6;
        }
    }

    // Tries .mp3, .wav, .amr and finally .mid variants of the path; retries player creation a few times.
    public static void loadPlayer(String path, int index) {
        int attempt;
        players[index] = null;
        InputStream stream = null;

        try {
            // The extension is first replaced with .mp3 whatever it was, e.g. "/mm.mid" is tried
            // as "/mm.mp3", so the .mp3 branch below is normally skipped.
            path = path.substring(0, path.length() - 4) + ".mp3";
        } catch (Exception e) {
        }

        // Running out of memory here leaves stream null, which leads on to the .mid fallback.
        try {
            try {
                stream = host.getClass().getResourceAsStream(path);
            } catch (Exception e) {
            }

            try {
                if (stream == null && !path.endsWith(".mp3")) {
                    path = path.substring(0, path.length() - 4) + ".mp3";
                    stream = host.getClass().getResourceAsStream(path);
                }
            } catch (Exception e) {
            }

            try {
                if (stream == null && !path.endsWith(".wav")) {
                    path = path.substring(0, path.length() - 4) + ".wav";
                    stream = host.getClass().getResourceAsStream(path);
                }
            } catch (Exception e) {
            }

            try {
                if (stream == null && !path.endsWith(".amr")) {
                    path = path.substring(0, path.length() - 4) + ".amr";
                    stream = host.getClass().getResourceAsStream(path);
                }
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }

        // At most four attempts. Reaching the .mid fallback clears retry first, so a .mid load is
        // tried once. A found .mp3, .wav or .amr stream is retried while creation, realize or
        // prefetch throws.
        attempt = 0;
        boolean retry = true;

        do {
            ++attempt;

            try {
                try {
                    if (stream == null && !path.endsWith(".mid")) {
                        retry = false;
                        path = path.substring(0, path.length() - 4) + ".mid";
                        stream = host.getClass().getResourceAsStream(path);
                    }
                } catch (Exception e) {
                }

                try {
                    // The MIME type follows the final extension; .mid and anything unmatched use
                    // audio/midi.
                    String mime = "audio/midi";
                    if (path.endsWith(".amr")) mime = "audio/amr";
                    if (path.endsWith(".wav")) mime = "audio/X-wav";
                    if (path.endsWith(".mp3")) mime = "audio/mpeg";
                    players[index] = Manager.createPlayer(stream, mime);
                    players[index].realize();
                    if (!deferPrefetch) {
                        players[index].prefetch();
                    }

                    retry = false;
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
            }
        } while (retry && attempt <= 3);

    }

    /**
     * Sizes the slot array on first use and loads the track only when its slot is empty or closed;
     * track n maps to "/n.mp3" and the menu track to "/mm.mid".
     */
    public static void loadTrack(int track) {
        String name;
        if (fixedTrackCount) {
            GameCanvas2.menuTrack = 6;
        }

        if (players == null) {
            players = new Player[GameCanvas2.menuTrack + 1];
        }

        if (players[track] == null || players[track].getState() == Player.CLOSED) {
            name = "/" + track + ".mp3";
            if (track == GameCanvas2.menuTrack) {
                name = "/mm.mid";
            }

            loadPlayer(name, track);
        }
    }

    /**
     * Loads every slot first, then starts the single worker thread once and runs it at minimum
     * priority.
     */
    public static void startThread() {
        if (players == null) {
            loadAll();
        }

        if (threaded) {
            looping = true;
            if (thread == null) {
                thread = new Thread(instance);
                thread.start();
            }

            // Checked on every call, so a later call restores minimum priority if it was changed.
            if (thread.getPriority() != Thread.MIN_PRIORITY) {
                thread.setPriority(Thread.MIN_PRIORITY);
            }
        }
    }

    /**
     * Fills only empty slots; existing players, even closed ones, are left to loadTrack and
     * prepare.
     */
    public static void loadAll() {
        if (players == null) {
            players = new Player[GameCanvas2.menuTrack + 1];
        }

        for (int i = 0; i < players.length; ++i) {
            if (players[i] == null) {
                loadTrack(i);
            }
        }

    }

    /**
     * Worker loop; each pass takes about 20 ms (sleeps of 3 ms and 17 ms).
     */
    public void run() {
        running = true;
        if (players == null) {
            loadAll();
        }

        int last = -1;

        while (looping) {
            // Once the last handled track has finished and a different track is requested, that
            // track is made current through play with start false, which prepares it without
            // starting it.
            if (requestedTrack >= 0 && last >= 0 && last != requestedTrack && !isPlaying()) {
                play(requestedTrack, false);
                last = requestedTrack;
                currentTrack = last;
            }

            if (deferPrefetch && stopWhenIdle && requestedTrack < 0 && last >= 0 && !isPlaying()) {
                deallocatePlayer(last);
                last = -1;
            }

            try {
                Thread.sleep(3L);
            } catch (Exception e) {
            }

            int track;
            // The queued track is read and cleared under the lock requestTrack holds, so a request
            // is taken exactly once; of two requests made between passes, only the later survives.
            synchronized (SoundManager.class) {
                track = pendingTrack;
                pendingTrack = -1;
            }
            if (track >= 0) {
                playTrack(track);
                last = track;
            }

            try {
                Thread.sleep(17L);
            } catch (Exception e) {
            }
        }

        // running shows whether the loop is still active.
        running = false;
    }

    static int volumeLevel = 100;

    /**
     * Reapplies volumeLevel to the current player, and only while that player is started.
     */
    public static final void applyVolume() {
        if (isPlaying()) {
            try {
                ((VolumeControl) players[currentTrack].getControl("VolumeControl")).setLevel(volumeLevel);
            } catch (Exception e) {
            }

        }
    }

    /**
     * As a synchronized static method it locks SoundManager.class, the same lock as the block in
     * run.
     */
    public static synchronized final void requestTrack(int track) {
        // The first request loads all players and starts the thread.
        if (players == null) startThread();
        if (threaded) {
            pendingTrack = track;
        } else {
            playTrack(track);
        }

    }

    public static final void playTrack(int track) {
        if (players == null) {
            startThread();
        }

        play(track, true);
    }

    /**
     * The slot is nulled even if stop or close throws, so loadTrack will rebuild it.
     */
    public static final void closePlayer(int index) {
        try {
            if (players[index].getState() == Player.STARTED) {
                players[index].stop();
            }

            players[index].close();
        } catch (Exception e) {
        }

        players[index] = null;
    }

    /**
     * Clears the requests, stops the loop and waits 33 ms, longer than one pass of about 20 ms,
     * before dropping the thread reference. It then closes every player and discards the array, so
     * the next request reloads everything.
     */
    public static void shutdown() {
        pendingTrack = -1;
        requestedTrack = -1;

        if (threaded) {
            looping = false;

            try {
                Thread.sleep(33L);
            } catch (Exception e) {
            }

            thread = null;
        }

        if (players != null) {
            try {
                for (int i = 0; i < players.length; ++i) {
                    closePlayer(i);
                }
            } catch (Exception e) {
            }
        }

        players = null;
    }

    /**
     * Only a PREFETCHED player is deallocated, which returns it to REALIZED and keeps the slot.
     */
    public static final void deallocatePlayer(int track) {
        try {
            if (players[track] != null && players[track].getState() == Player.PREFETCHED) {
                players[track].deallocate();
            }
        } catch (Exception e) {
        }

    }

    public static final void stopCurrent() {
        if (currentTrack >= 0) {
            stopPlayer(currentTrack);
        }
    }

    /**
     * Moves a player up to PREFETCHED one state at a time, loading or reloading it first if the
     * slot is empty or closed; an exception leaves it wherever it stopped.
     */
    public static final void prepare(int track) {
        try {
            if (players[track] == null) {
                loadTrack(track);
            }

            if (players[track] != null) {
                if (players[track].getState() == Player.CLOSED) {
                    loadTrack(track);
                }

                if (players[track].getState() == Player.UNREALIZED) {
                    players[track].realize();
                }

                if (players[track].getState() == Player.REALIZED) {
                    players[track].prefetch();
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * With start false, the track becomes current without being started.
     */
    public static final void play(int track, boolean start) {
        if (holdCurrent && isPlaying() && track == currentTrack) {
            return;
        }

        // A lower track does not interrupt a playing one, except the menu tune and tracks 3 and 4.
        if (preemptLower && isPlaying() && track < currentTrack
                && currentTrack != GameCanvas2.menuTrack && currentTrack != 3 && currentTrack != 4) {
            // E.g. with track 5 playing, a request for track 2 is dropped; with track 3 playing,
            // it goes through.
            return;
        }

        // Stops the current player; with deferPrefetch it also frees that player when switching to
        // a different track.
        stopCurrent();
        if (deferPrefetch && track != currentTrack) {
            deallocatePlayer(currentTrack);
        }

        prepare(track);

        try {
            players[track].setMediaTime(-1L);
        } catch (Exception e) {
        }

        if (start) {
            try {
                int loops = 1;
                // The menu track plays 3 times, loopTrack 100 times and any other track once;
                // loopTrack is checked last, so it wins if it is also the menu track.
                if (track == GameCanvas2.menuTrack) loops = 3;
                if (track == loopTrack) loops = 100;
                players[track].setLoopCount(loops);
            } catch (Exception e) {
            }
        }

        try {
            ((VolumeControl) players[track].getControl("VolumeControl")).setLevel(volumeLevel);
        } catch (Exception e) {
        }

        try {
            if (start) {
                players[track].start();
            }

            // currentTrack changes only if start did not throw.
            currentTrack = track;
        } catch (Exception e) {
        }

    }

    /**
     * Must run before startThread, since the worker thread is built on instance.
     */
    public static final void create(GameCanvas2 host) {
        instance = new SoundManager(host);
        if (fixedTrackCount) {
            GameCanvas2.menuTrack = 6;
        }

    }

    /**
     * Set while run is inside its loop.
     */
    static boolean running = false;

    /**
     * Any exception, such as a slot array not yet created, counts as not playing.
     */
    public static final boolean isPlaying() {
        try {
            return currentTrack >= 0 && players[currentTrack] != null && players[currentTrack].getState() == Player.STARTED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stops only a started player; the slot and its resources are kept.
     */
    public static void stopPlayer(int track) {
        if (track >= 0 && players[track] != null) {
            try {
                if (players[track].getState() == Player.STARTED) {
                    players[track].stop();
                }
            } catch (Exception e) {
            }
        }

    }

    public static void stopAll() {
        if (players != null) {
            try {
                for (int i = 0; i < players.length; ++i) {
                    stopPlayer(i);
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Rate-limited: after a vibration of d ms, further calls are ignored for d + 7 ms, e.g. 110 ms
     * at t=1000 blocks calls until 1117.
     */
    public static void vibrate(int unused, int durationMs) {
        long now = System.currentTimeMillis();
        if (now < nextVibrateTime) {
            return;
        } else {
            try {
                Display.getDisplay(NET_Lizard.app).vibrate(durationMs);
            } catch (Exception e) {
            }

            nextVibrateTime = now + durationMs + 7L;
        }
    }

    /**
     * A fixed 110 ms pulse, subject to the same limit.
     */
    public static void vibrateAlert() {
        vibrate(35, 110);
    }
}
