package com.game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound switch and the background music player.
 */
public final class Sound {
    /** 1 when sound is on, 0 when off. */
    public static byte enabled = 1;
    private Player player;

    /** Loops tune number id while sound is on; a phone with no sound just stays silent. */
    public final void play(int id) {
        // Stopping first means a new tune never plays over the old one, and a call made while
        // sound is off still silences the current tune.
        stop();
        if (enabled != 1) {
            return;
        }
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/music/m" + id + ".mid"), "audio/midi");
            // -1 asks the player to repeat the tune without end.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            System.out.println("no sound: " + e);
            player = null;
        }
    }

    public final void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
