/*
 * Plays short sounds through up to 12 preloaded media players held in static arrays. load reads a
 * resource, realizes a player for it and returns its slot, play stops whatever is playing and
 * starts the chosen slot, and stopAll stops every slot used so far. currentPlayer tracks the slot
 * playing now, or -1 when none is.
 */
package app.core;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
    private static SoundPlayer instance;
    private static Player[] players;
    private static int[] playerTypes;
    private static int currentPlayer;
    private static int loadedCount;
    public static int volume;
    private boolean enabled;
    
    static {
        SoundPlayer.volume = 100;
        SoundPlayer.currentPlayer = -1;
    }

    /**
     * Allocates the 12 slots and restarts slot numbering. load and play index these static arrays,
     * so getInstance must run before the first load.
     */
    private SoundPlayer()
    {
        this.enabled = true;
        SoundPlayer.players = new Player[12];
        SoundPlayer.playerTypes = new int[12];
        SoundPlayer.loadedCount = -1;
    }

    public static SoundPlayer getInstance()
    {
        if (SoundPlayer.instance == null) {
            SoundPlayer.instance = new SoundPlayer();
        }
        
        return SoundPlayer.instance;
    }

    /**
     * Valid slots are 0 to 11; -1 and larger values do nothing. With force set, a higher slot that
     * is still playing takes priority: if slot 5 is playing, play(3, true) returns without change,
     * while play(7, true) stops 5 and starts 7.
     */
    public final void play(int index, boolean force)
    {
        if (index < 12 && index != -1) {
            if (this.enabled) {
                if (force) {
                    refreshCurrent();
                    if (SoundPlayer.currentPlayer > index) {
                        return;
                    }
                }
                stopPlayer(SoundPlayer.currentPlayer);
                // Only slots filled by load have type 2; an empty slot has type 0, so the current
                // sound is stopped and nothing starts.
                switch (SoundPlayer.playerTypes[index]) {
                    case 2: {
                        VolumeControl volumeControl;
                        if ((volumeControl = (VolumeControl) ((Controllable)SoundPlayer.players[index]).getControl("VolumeControl")) != null) {
                            // VolumeControl levels run from 0 to 100, and volume starts at 100.
                            volumeControl.setLevel(SoundPlayer.volume);
                        }
                        
                        boolean started = false;
                        int attempts = 0;
                        
                        // Up to five attempts to start playback
                        while (!started && attempts < 5) {
                            try {
                                SoundPlayer.players[index].start();
                                SoundPlayer.currentPlayer = index;
                                started = true;
                                
                                System.currentTimeMillis();
                            }
                            catch (MediaException ex) {
                                ex.printStackTrace();
                                // If all five attempts fail, currentPlayer stays -1 from the stop
                                // above.
                                ++attempts;
                            }
                        }
                    }
                }
            }
            
            return;
        }
    }

    private static void stopPlayer(int index)
    {
        // Retries stop until it returns without throwing. currentPlayer becomes -1 whichever slot
        // was stopped.
        if (index < 12 && index != -1) {
            switch (SoundPlayer.playerTypes[index]) {
                case 2: {
                    boolean stopped = false;
                    
                    while (!stopped) {
                        try {
                            SoundPlayer.players[index].stop();
                            stopped = true;
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            
            SoundPlayer.currentPlayer = -1;
            return;
        }
    }

    /**
     * Each call uses up one slot, even one that returns -1, so a failed second load leaves slot 1
     * empty and the next success goes to slot 2. The path must contain a '.', because the
     * extension is taken from the last one and lowercased: "Hit.WAV" yields ".wav" and the type
     * "audio/wav", while ".mid" maps to "audio/midi".
     */
    public static int load(String resourcePath)
    {
        ++SoundPlayer.loadedCount;
        
        if (resourcePath == null) {
            return -1;
        }
        
        if (SoundPlayer.loadedCount >= 12) {
            return -1;
        }
        
        String lower;
        byte[] bytes;
        if ((((lower = resourcePath.substring(resourcePath.lastIndexOf('.')).toLowerCase()
        ).equals(".wav") 
        || lower.equals(".amr") 
        || lower.equals(".mid")) 
        && (bytes = ResourceLoader.getInstance().readBytes(resourcePath)) != null)) {
            Player player = null;
            try {
                player
                        = 
                        Manager.createPlayer(
                        new ByteArrayInputStream(bytes),
                        (lower.equals(".mid")) ? "audio/midi" : ("audio/" + lower.substring(1)));
                
                player.realize();
                SoundPlayer.players[SoundPlayer.loadedCount] = player;
                SoundPlayer.playerTypes[SoundPlayer.loadedCount] = 2;
                
                return SoundPlayer.loadedCount;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                if (player != null) {
                    // A player that fails to realize is closed and its slot stays empty.
                    player.close();
                }
                return -1;
            }
        }
        
        return -1;
    }

    // Clears the current player once it is no longer in the started state (400)
    private static int refreshCurrent()
    {
        if (SoundPlayer.currentPlayer != -1) {
            switch (SoundPlayer.playerTypes[SoundPlayer.currentPlayer]) {
                case 2:
                    if (SoundPlayer.players[SoundPlayer.currentPlayer].getState() != Player.STARTED) {
                        SoundPlayer.currentPlayer = -1;
                    }
                    break;
                default:
                    break;
            }
        }
        
        // Returns the slot still playing, or -1.
        return SoundPlayer.currentPlayer;
    }

    public final void stopAll()
    {
        int n = 0;
        
        // loadedCount can pass 11 after extra load calls; stopPlayer's bounds check skips those
        // indices.
        while (n <= SoundPlayer.loadedCount) {
            stopPlayer(n++);
        }
    }
}
