package at.valtanex.game.me;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * <p>This utility class supplies audio capabilities. It is using the JSR-135 javax.microedition.media
 * package which is optional with the MIDP 2.0 platform. Therefore the class checks at runtime
 * whether the needed audio types are supported by the device. </p>
 * <p>The class supports only one active background music
 * and other independent sound effects like explosions, bombs etc.</p>
 * <p> Sound files used are MP3 files and must be placed in the jar file, so they can be accessed by
 * getResourceAsStream(path).</p>
 */
public final class Media
{
    // possible mime types
    private final static String TYPE_MP3 = "audio/mpeg";
    private final static String TYPE_MIDI = "audio/midi";
    
    // random instance for object retrieval
    private static final Random random = new Random();
    
    // flags which keep track whether certain audio capabilities are supported.
    private static boolean supportsMP3Checked = false;
    private static boolean supportsMP3 = false;
    
    private static boolean supportsMIDIChecked = false;
    private static boolean supportsMIDI = false;
    
    // != null if sounds can be played. audio capabilities available
    private static Player explosions [];
    private static Player bombs [];
    private static Player kills[];
    
    // != null if music can be played. audio capabilities available
    private static Player backgroundMusic [];
    
    // global variables which keep track of playing sound
    private static Player currentBackgroundMusic = null;
    
    // is the sound turned on or off ?
    private static boolean soundTurnedOn = true;
    
    // initialize statics for sounds
    static
    {
        // Runs once at class load, so hasMP3Support here fixes for the whole run whether the
        // effect arrays exist; without MP3 they stay null and every play call returns false.
        if (hasMP3Support())
        {
            // Each Player is built and prefetched once up front, so starting one later skips
            // loading and decoding during play.
            explosions = new Player [] {
                createNewPlayer("/exp1.mp3", TYPE_MP3, true),
                    createNewPlayer("/exp2.mp3", TYPE_MP3, true)
            };
            
            // Array length sets the range of the random pick in playPrivateSound: five entries
            // give indexes 0 to 4.
            kills = new Player [] {
                createNewPlayer("/kill1.mp3", TYPE_MP3, true),
                    createNewPlayer("/kill2.mp3", TYPE_MP3, true),
                    createNewPlayer("/kill3.mp3", TYPE_MP3, true),
                    createNewPlayer("/kill4.mp3", TYPE_MP3, true),
                    createNewPlayer("/kill5.mp3", TYPE_MP3, true)
            };
            
            bombs = new Player [] {
                createNewPlayer("/bomb1.mp3", TYPE_MP3, true),
                    createNewPlayer("/bomb2.mp3", TYPE_MP3, true)
            };
        }
    }
    
    /**
     * Plays a randomly chosen sound of the given set.
     * @param snds   the sounds to choose from
     */
    private static boolean playPrivateSound (Player[] snds)
    {
        // Stays false when sound is off, the set is null or start fails, so callers can tell
        // whether anything was heard.
        boolean played = false;
        
        if (soundTurnedOn && snds != null)
        {
            try
            {
                // select randomly which of the defined sounds is played
                int i = random.nextInt(snds.length);
                // A slot holds null if createNewPlayer could not create that player, since its
                // failures are swallowed; such a pick plays nothing.
                Player snd = snds[i];
                
                // Starting a Player that is already playing does not restart it, so a quick repeat
                // of the same pick may be heard once.
                if (snd != null)
                {
                    snd.start();
                    played = true;
                }
            }
            catch (MediaException me)
            {
                // ignore..it simply won't play the sound
            }
        }
        
        return played;
    }
    
    /**
     * Plays an explosions sound.
     */
    public static boolean playExplosionSound ()
    {
        return playPrivateSound(explosions);
    }
    
    /**
     * Plays a bomb sound.
     */
    public static boolean playBombSound ()
    {
        return playPrivateSound(bombs);
    }
    
    /**
     *
     * Plays a kill sound
     */
    public static boolean playKillSound() {
        return playPrivateSound(kills);
    }
    
    /**
     * Starts playing background music
     */
    public synchronized static boolean playBackgroundMusic()
    {
        boolean played = false;
        
        // backgroundMusic is never assigned here, so this guard keeps the method returning false
        // instead of failing on a null array.
        if (soundTurnedOn && backgroundMusic != null)
        {
            if (currentBackgroundMusic != null)
            {
                // Only one background track may play; the old one is stopped and rewound before
                // the next is chosen.
                stopBackgroundMusic();
            }
            
            try
            {
                // select randomly which of the defined background music is played
                int i = random.nextInt(backgroundMusic.length);
                Player music = backgroundMusic[i];
                music.start();
                // Set only after start succeeds, so a failed start leaves no track recorded as
                // current.
                currentBackgroundMusic = music;
                played = true;
            }
            catch (MediaException me)
            {
                // ignore..it simply won't play the music
            }
        }
        
        return played;
    }
    
    /**
     * Stops playing background music
     */
    public synchronized static void stopBackgroundMusic()
    {
        // With sound turned off the current track is kept and not stopped, so turning sound off
        // alone does not silence music already playing.
        if (soundTurnedOn && currentBackgroundMusic != null)
        {
            try
            {
                currentBackgroundMusic.stop();
                // Rewinding means the track starts from the beginning next time it is picked.
                currentBackgroundMusic.setMediaTime(0L);
                // Cleared only after stop and rewind succeed; if either throws, the track stays
                // current and a later call tries again.
                currentBackgroundMusic = null;
            }
            catch (MediaException me)
            {
                // ignore..it simply won't stop
            }
        }
    }
    
    /**
     * Checks if the device supports MP3 audio.
     */
    public static boolean hasMP3Support()
    {
        String[] protocols = null;
        
        if (!supportsMP3Checked)
        {
            // Asked only on the first call and cached; a device listing no protocol for the type
            // counts as unsupported.
            protocols = Manager.getSupportedProtocols(TYPE_MP3);
            supportsMP3Checked = true;
            supportsMP3 = (protocols.length != 0);
        }
        
        return supportsMP3;
    }
    
    /**
     * Checks if the device supports MIDI audio.
     */
    public static boolean hasMIDISupport()
    {
        String[] protocols = null;
        
        if (!supportsMIDIChecked)
        {
            // Same one-time cached check as for MP3, kept in separate flags.
            protocols = Manager.getSupportedProtocols(TYPE_MIDI);
            supportsMIDIChecked = true;
            supportsMIDI = (protocols.length != 0);
        }
        
        return supportsMIDI;
    }
    
    /**
     * Checks if the device supports both MP3 and MIDI audio.
     */
    public static boolean hasFullAudioSupport()
    {
        if (hasMP3Support() && hasMIDISupport())
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Sets the volume of explosions.
     * @param volume    1-100
     * @throws IllegalArgumentException if volume is not within 1 - 100
     */
    public static void setExplosionVolume(byte volume)
    {
        // byte is signed, so the accepted range 1 to 100 fits; 0 and negatives are rejected as
        // well.
        if (volume < 1 || volume > 100)
        {
            throw new IllegalArgumentException("Volume range must be within 1 - 100.");
        }
        
        Player snd = null;
        VolumeControl vc = null;
        
        // explosions is null when MP3 is unsupported, and a slot is null where its player could
        // not be created.
        for (int i = 0; explosions != null && i < explosions.length; i++)
        {
            snd = explosions[i];
            // Players whose device offers no VolumeControl are skipped.
            vc = snd == null ? null : (VolumeControl)snd.getControl("VolumeControl");
            if (vc != null) vc.setLevel(volume);
        }
    }
    
    /**
     * Sets the volume of backgroundMusic.
     * @param volume    1-100
     * @throws IllegalArgumentException if volume is not within 1 - 100
     */
    public static void setBackgroundVolume(byte volume)
    {
        if (volume < 1 || volume > 100)
        {
            throw new IllegalArgumentException("Volume range must be within 1 - 100.");
        }
        
        Player snd = null;
        VolumeControl vc = null;
        
        // backgroundMusic is never assigned in this class, so this loop finds no music.
        for (int i = 0; backgroundMusic != null && i < backgroundMusic.length; i++)
        {
            snd = backgroundMusic[i];
            vc = (VolumeControl)snd.getControl("VolumeControl");
            if (vc != null) vc.setLevel(volume);
        }
    }
    
    
    /**
     * Mutes sounds (background & explosions).
     */
    public static void mute()
    {
        mute(true);
    }
    
    /**
     * Unmutes sounds (background & explosions).
     */
    public static void unmute()
    {
        mute(false);
    }
    
    /**
     * Mutes or unmutes sounds (background & explosions).
     */
    private static void mute(boolean mute)
    {
        // Bombs and kills are not muted here, only background music and explosions.
        VolumeControl vc = null;
        Player snd = null;
        
        int i = 0;
        
        // the sound arrays stay null when no audio is available
        if (backgroundMusic != null)
        {
            for (i = 0; i < backgroundMusic.length; i++)
            {
                snd = backgroundMusic[i];
                vc = (VolumeControl)snd.getControl("VolumeControl");
                if (vc != null) vc.setMute(mute);
            }
        }
        
        if (explosions != null)
        {
            for (i = 0; i < explosions.length; i++)
            {
                snd = explosions[i];
                // a player that could not be created is null
                vc = snd == null ? null : (VolumeControl)snd.getControl("VolumeControl");
                if (vc != null) vc.setMute(mute);
            }
        }
    }
    
    public static void turnSoundOn()
    {
        soundTurnedOn = true;
    }
    
    public static void turnSoundOff()
    {
        soundTurnedOn = false;
    }
    
    /**
     * Creates a new preset javax.microedition.media.Player.
     */
    private static Player createNewPlayer(String filename, String mimeType, boolean isExplosion)
    {
        Player player = null;
        
        InputStream is = Media.class.getResourceAsStream(filename);
        
        try
        {
            // A null stream from a missing resource goes straight to createPlayer; the result of
            // that call decides what is returned.
            player = Manager.createPlayer(is, mimeType);
            
            if (isExplosion)
            {
                // Prefetch happens only for effects, so they can start without delay; every call
                // in this class passes true.
                player.prefetch();
            }
        }
        catch (MediaException me)
        {
            // ignore..the player is returned as far as it was created
        }
        catch (IOException ioe)
        {
            // ignore..the player is returned as far as it was created
        }
        
        // May be null or only realized; callers must accept both.
        return player;
    }
    
    /**
     * This constructor throws error.
     * It prevents this class from being instantiated.
     */
    private Media()
    {
        // Throwing here stops even reflective creation, not only outside calls.
        throw new Error();
    }
}
