package net.ixtalio.api;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Basic sound support for MIDP devices.
 * 
 * By default the class will look for sounds under /sounds and assumes ".mp3"
 * as the file extension.
 * 
 * Sample configuration:
 * 
 * // Create new sound manager BasicSoundManager sman = new
 * BasicSoundManager(); sman.enableVolumeControl(); // Enable volume sman.errLog ="";
 * 
 * // Set the sound list String[] s = {"none", "welcome", "satellite", "wrong"};
 * sman.setSounds(s); // Preload sounds sman.loadSounds();
 * 
 * Sounds can also be queued with queueSound() once start() has been called;
 * a queued sound is played only when no other sound is playing.
 */

public class BasicSoundManager implements Runnable {
    private String defaultDir = "/sounds";
    private String defaultMime = "audio/mpeg";
    private String defaultExt = "mp3";
    private long maxAgeMillis = 1000L; // how long to allow queued sounds to live

    // Error log; collects the messages of exceptions raised while loading and
    // playing sounds
    public String errLog = "";

    private String basePath = defaultDir;
    private String mimeType = defaultMime;
    private String fileExtension = defaultExt;

    // Variables used to control the volume level
    private int volume = 100;
    private boolean volumeControlEnabled = false;

    // Sound names and their players, matched by index
    private String[] soundNames = { "none" };
    private Player[] players = new Player[soundNames.length];
    private String compatibleMime = mimeType;

    // Streaming sound queue
    private Vector queue = null;
    private Vector queueTimes = null;
    private volatile Thread thread = null;
    private volatile boolean stopped = false;

    // Execution control
    private boolean mixingSupported = false; // set true if mixing supported
    private boolean forceNewPlayer = false; // Set true if a new Player
                                            // needs to be created on every
                                            // playback

    /**
     * Empty constructor, using the default path, mimeType and fileExtension
     */
    public BasicSoundManager() {
        configure(defaultDir, defaultMime, defaultExt);
    }

    /**
     * Constructor defining the path where all you sounds are stored, the sound
     * mime type, and the filename extension. e.g. :
     * BasicSoundManager("/res/snd","audio/mpeg","mp3")
     * BasicSoundManager("/res/snd","audio/x-smaf","mmf")
     * 
     * @param path
     *            The path where all sounds are stored
     * @param mime
     *            The sound files mime type
     * @param ext
     *            The sound files extension
     */
    public BasicSoundManager(String path, String mime, String ext) {
        configure(path, mime, ext);
    }

    // -----------------------------------------------------------------
    private void configure(String path, String mime, String ext) {
        mimeType = mime.toLowerCase();
        basePath = "";
        // For example, "res/snd/" becomes "/res/snd". Sounds then resolve as basePath + "/" + name
        // + extension.
        if (!path.startsWith("/")) {
            basePath = "/";
        }
        // Remove trailing '/' if found
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        basePath += path;

        // Ensure the file extension is lowercase and has a "." preceding it
        if (ext.startsWith(".")) {
            // "MP3" and ".mp3" both become ".mp3".
            fileExtension = ext.toLowerCase();
        } else {
            fileExtension = "." + ext.toLowerCase();
        }

        // This is null when the device lists no matching type, and loadSounds() then loads
        // nothing.
        compatibleMime = getCompatibleMimeType(mime);

        System.out.println("BasicSoundManager: " + mimeType + " (" + fileExtension + ") [" + basePath + "]");
        System.out.println("BasicSoundManager: Compatible MIME type " + compatibleMime);

        // Detect mixing capability: do not fail if the device does not
        // support the property and throws an exception
        String temp;
        try {
            if ((temp = System.getProperty("supports.mixing")) != null) {
                if (temp.equals("true")) {
                    mixingSupported = true;
                    System.out.println("BasicSoundManager: Device supports sound mixing");
                }
            }
        } catch (Exception e) { 
            // Intentional: never fail
        }
    }

    // -----------------------------------------------------------
    /**
     * Customize the sound list. Useful if the sound list for one instance of
     * the class differs from the default list
     * 
     * @param newSounds
     *            A string array with names of the sounds used
     */
    public void setSounds(String[] newSounds) {
        // The old players are released before the arrays are replaced, because the new array drops
        // the only references to them.
        purgeSounds();
        soundNames = new String[newSounds.length];
        // players[i] belongs to soundNames[i]. Every slot starts null until loadSounds() or a
        // forced playback fills it.
        players = new Player[newSounds.length];

        // The names are copied, so later changes to the caller's array cannot shift the
        // name-to-player mapping.
        for (int i = 0; i < soundNames.length; i++) {
            soundNames[i] = newSounds[i];
        }
    }

    //--- Queue a sound to be played by the background thread
    public void queueSound(String soundName) {
        // A stopped manager is restarted here. start() empties the queue first, so entries left
        // from before stop() or stopSounds() are lost.
        if (stopped) {
            start();
        }
        queue.addElement(soundName);
        queueTimes.addElement(new Long(System.currentTimeMillis()));
    }
    //----------
    public void start() {
        if (queue == null) {
            queue = new Vector();
            queueTimes = new Vector();
        }
        queue.removeAllElements();
        queueTimes.removeAllElements();
        stopped = false;
        // Every call spawns a new thread. A thread started earlier sees it is no longer current
        // and exits on its next check.
        thread = new Thread(this);
        thread.start();
    }
    //----------
    public void stop() {
        // This only ends the queue thread. Players already started keep playing; stopSounds()
        // stops them too.
        stopped = true;        
    }
    //----------
    public void run() {
        // A thread replaced by a later start() ends here
        while (!stopped && thread == Thread.currentThread()) {
            // Any exception is swallowed so that one bad item or player state cannot end the queue
            // thread.
            try {
                //--- Queue background handler
                //--- See if the queue has any items
                long curTime = System.currentTimeMillis();

                // Only the head of the queue is examined. A blocked head holds back everything
                // queued after it, and those items keep aging while they wait.
                if (!queue.isEmpty()) {
                    String name = (String) queue.firstElement();
                    // Age runs from the queueSound() call. With maxAgeMillis at 1000, a sound
                    // queued at t=0 that is still blocked at t=1100 is dropped without playing.
                    long age = curTime - ((Long) queueTimes.firstElement()).longValue();
                    //--- Discard sounds that waited too long
                    if (age <= maxAgeMillis) {
                        // Check if a blocking sound is playing
                        boolean playing = false;
                        // With mixing, only a started player with the same name defers the head.
                        // Without mixing, any started player does.
                        for (int i = 0; i < soundNames.length; i++) {
                            // With mixing only the same sound blocks playback
                            if (mixingSupported) {
                                if (soundNames[i].equals(name)) {
                                    // found it see if the sound is playing
                                    if (players != null) {                                   
                                        if ((players[i] != null) && (players[i].getState() == Player.STARTED)) {
                                            //--- It is active so try again
                                            playing = true;
                                            break; // sound playing already; break out to defer
                                        }
                                    }
                                }
                            } else {
                                // --- Without mixing any playing sound blocks playback
                                if (players != null) {
                                    if ((players[i] != null) && (players[i].getState() == Player.STARTED)) {
                                        //--- It is active so try again
                                        playing = true;
                                        break; // sound playing already; break out to defer
                                    }
                                }                            
                            }                                
                        }
                        //--- Play the queued sound if nothing blocks it
                        if (playing == false) {
                            // Both vectors are trimmed together, so index 0 of queue and
                            // queueTimes always describe the same entry.
                            queue.removeElementAt(0); // get sound off list
                            queueTimes.removeElementAt(0);
                            playSound(name);
                        }
                    } else {
                        //--- Discard sounds that are too old to play
                        queue.removeElementAt(0); // get sound off list
                        queueTimes.removeElementAt(0);
                    }                        
                }
                // This poll interval bounds how long an unblocked queued sound waits before it
                // starts.
                Thread.sleep(100);
            } catch (Exception e) {
                // Do not fail
            }                
        }            
    }
    // ----------
    /**
     * Load all sounds.
     */
    public void loadSounds() {
        if ((players == null) || (soundNames == null)) {
            return;
        }

        // Mime type must not be null needed for audio specific functions
        if (compatibleMime == null) {
            System.out.println("BasicSoundManager: Incompatible sound format " + mimeType);
            return;
        }

        // With forceNewPlayer each player is built on playback, so nothing is preloaded.
        if (forceNewPlayer) {
            System.out.println("BasicSoundManager: Sounds loaded on playback");
            return;
        }

        // A failure for one sound is logged and leaves its slot null, while the remaining sounds
        // still load.
        for (int i = 0; i < soundNames.length; i++) {
            try {
                String mediaFile = basePath + "/" + soundNames[i] + fileExtension;
                InputStream stream = this.getClass().getResourceAsStream(mediaFile);
                players[i] = Manager.createPlayer(stream, compatibleMime);
                if (players[i] != null) {
                    // Prefetching here moves resource acquisition out of playSound().
                    players[i].prefetch();
                }
            } catch (Exception e) {
                System.out.println(e.toString());
                errLog += e.toString() + "\n";
            }
        }
    }

    //-------------------------------------------------------------------------------
    public void playSound(String soundName) {
        if ((players == null) || (soundNames == null)) {
            return;
        }

        // Only the first entry matching soundName is used. An unknown name does nothing.
        for (int i = 0; i < soundNames.length; i++) {
            // Look for the Player associated to the sound
            if (soundNames[i].equals(soundName)) {
                // Found it
                if (forceNewPlayer) {
                    try {                  
                        // A failed stop is ignored so the old player is still released before its
                        // slot is reused.
                        if (players[i] != null) {
                            try {
                                players[i].stop();
                            } catch (MediaException m) {
                                // intentionally absorb exception
                            }                            
                            players[i].deallocate();
                            players[i].close();
                            players[i] = null;
                        }

                        // Create a new audio player
                        String mediaFile = basePath + "/" + soundName + fileExtension;
                        InputStream stream = this.getClass().getResourceAsStream(mediaFile);
                        players[i] = Manager.createPlayer(stream, compatibleMime);

                        // Realize the new player
                        players[i].realize();
                    } catch (Exception e) {
                        errLog += e.toString() + "\n";
                    }
                }

                // Set the volume level if the volume control has been enabled
                if (volumeControlEnabled) {
                    try {
                        if (players[i] != null) {
                            VolumeControl vc = (VolumeControl) players[i].getControl("javax.microedition.media.control.VolumeControl");
                            // The level is applied on every playback, so setVolume() takes effect
                            // at the next playSound(). An exception here still lets playback go
                            // ahead.
                            vc.setLevel(volume);
                        }
                    } catch (Exception e) {
                        System.out.println("Unable to set volume: " + e.toString());
                    }
                }

                // Play the loaded sound
                try {
                    if (players[i] != null) {
                        players[i].start();
                    }
                } catch (Exception e) {
                    errLog += e.toString() + "\n";
                }
                return;
            }
        }
    }

    // -----------------------------------------------------------------------------
    public void stopSounds() {
        //--- Stop the queue thread as well
        stopped = true;
        // Players are only stopped, not closed, so they can start again without reloading.
        if (players == null) {
            return;
        }

        for (int i = 0; i < soundNames.length; i++) {
            try {
                if (players[i] != null) {
                    players[i].stop();
                }
            } catch (MediaException e) {
                errLog += e.toString() + "\n";
            }
        }
    }

    /*
     * Purge all sounds: stop every player, then deallocate and close it so
     * its resources are freed.
     */
    public void purgeSounds() {
        if (players == null) {
            return;
        }
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                // ------ Stop the player if it is playing
                try {
                    // A stop failure is absorbed so that deallocate and close still run.
                    players[i].stop();
                } catch (MediaException m) {
                    // intentionally absorb exception
                }
                // ------ Deallocate regardless of playing state
                try {
                    // Release the player's resources
                    players[i].deallocate();
                    players[i].close();
                    // Clearing the slot makes a later purge or playback skip this player.
                    players[i] = null;
                } catch (Exception e) {
                }
            }
        }
    }

    //----------------------------------------------------------------------------
    public String getCompatibleMimeType(String requested) {
        String wanted = requested.toLowerCase().trim();
        // A null protocol asks for content types across all protocols.
        String[] mimes = Manager.getSupportedContentTypes(null);        
        // See if what we want is supported
        for (int i = 0; i < mimes.length; i++) {
            // An exact match wins, and the device's own string is returned so createPlayer gets a
            // spelling the device lists.
            if (wanted.equals(mimes[i])) {
                return mimes[i];
            }
        }
        // Look for a supported synonym of the requested type
        for (int i = 0; i < mimes.length; i++) {
            //--- MP3 synonyms
            if (wanted.equals("audio/mpeg") || wanted.equals("audio/mp3")) {
                // For example, a request for "audio/mp3" on a device listing only "audio/mpeg"
                // returns "audio/mpeg". Only the request is lowercased, so device entries must
                // match case exactly.
                if (mimes[i].equals("audio/mpeg") || mimes[i].equals("audio/x-mpeg") || mimes[i].equals("audio/mpeg3") || mimes[i].equals("audio/x-mpeg3") || mimes[i].equals("audio/mp3")
                        || mimes[i].equals("audio/x-mp3") || mimes[i].equals("audio/mpg") || mimes[i].equals("audio/x-mpg")) {
                    return mimes[i];
                }
            } else if (wanted.equals("audio/x-wav") || wanted.equals("audio/wav")) {
                // Wave synonyms
                if (mimes[i].equals("audio/wav") || mimes[i].equals("audio/x-wav")) {
                    return mimes[i];
                }
            } else if (wanted.equals("audio/midi") || wanted.equals("audio/mid")) {
                // Midi synonyms
                if (mimes[i].equals("audio/mid") || mimes[i].equals("audio/x-mid") || mimes[i].equals("audio/midi") || mimes[i].equals("audio/x-midi")) {
                    return mimes[i];
                }
            } else if (wanted.equals("audio/x-smaf") || wanted.equals("audio/mmf")) {
                // Smaf synonyms
                if (mimes[i].equals("audio/mmf") || mimes[i].equals("audio/x-mmf") || mimes[i].equals("application/x-smaf") || mimes[i].equals("application/x-smaf-audio")
                        || mimes[i].equals("application/vnd.smaf")) {
                    return mimes[i];
                }
            } else if (wanted.equals("application/x-smaf-audio") || wanted.equals("application/x-smaf-phrase")) {
                // Smaf application types mapped to audio types
                if (mimes[i].equals("audio/mmf") || mimes[i].equals("audio/x-mmf") || mimes[i].equals("audio/x-smaf")) {
                    return mimes[i];
                }
            } else if (wanted.equals("audio/m4a") || wanted.equals("audio/aac")) {
                // Aac audio
                if (mimes[i].equals("audio/aac") || mimes[i].equals("audio/m4a") || mimes[i].equals("audio/mp4") || mimes[i].equals("audio/x-mp4")) {
                    return mimes[i];
                }
            }
        }
        return null;
    }
    //------------------------------------------------------------------------------
    //--- Enable setting the volume level on playback
    public void enableVolumeControl() {
        volumeControlEnabled = true;
    }
    //------------------------------------------------------------------------------
    //--- Set the volume level; 0 to 100
    public void setVolume(int volLevel) {
        // 150 becomes 100 and -5 becomes 0. The level only applies if enableVolumeControl() was
        // called.
        if (volLevel > 100) {
            volLevel = 100;
        }
        if (volLevel < 0) {
            volLevel = 0;
        }
        volume = volLevel;
    }
    //------------------------------------------------------------------------------
    //--- Force creation of a new player to manage sound
    public void setForceNewPlayer(boolean flag) {
        // This must be set before loadSounds() for preloading to be skipped. playSound() reads it
        // on every call.
        forceNewPlayer = flag;
    }
    //------------------------------------------------------------------------------
}
