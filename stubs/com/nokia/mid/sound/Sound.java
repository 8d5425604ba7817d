// Stand-in for the phone's Nokia Sound API (com.nokia.mid.sound.Sound), which no registry serves:
// the sound's bytes are handed on to MicroEmulator's media player. Where the machine has no audio line,
// the player can't be made and the sound stays silent.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {

    public static final int FORMAT_WAV = 5;

    private byte[] data;
    private Player player;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        stop();
        this.data = data;
    }

    // loops: the game plays each sound once
    public void play(int loops) {
        // Plays once whatever loops is, while Nokia's Sound repeats it that many times.
        stop();
        try {
            // MicroEmulator's player closes itself once stopped, so each play gets a new one
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player = null;
        }
    }
}
