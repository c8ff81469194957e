import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener
{
    public static SoundPlayer instance;

    // Sound formats (column 4 of the table)
    private static final int T_MIDI = 6;
    private static final int T_IMELODY = 7;
    private static final int T_AMR = 10;

    // Table columns
    private static final int T_SOUND_ID = 0;
    private static final int T_SOUND_NOT_GROUPED = 1;
    private static final int T_SOUND_CICLE_PLAY = 3;
    private static final int T_SOUND_TYPE = 4;
    private static final int T_SOUND_LOOPS = 5;

    // Indexes in ManagerEngine.settings
    private static final int FLAG2_SOUND_ON = 2;
    private static final int EXTENSION_SOUND_ON = 3;

    //recorded_sounds_info\0	file_name\1	type\2	cicle_play\3	extension\4	loops\5	GENERAL_SAPLE_NO\6	MENU\7	level\8
    
    public static final byte soundTable[][] = {
        
        {0,0,0,1,T_MIDI,0,0,0,1}, // Back_main
        {1,1,0,1,T_MIDI,0,0,0,1}, // Store
        {2,2,0,1,T_MIDI,0,0,0,1}, // Stage list
        {3,3,0,1,T_MIDI,0,0,0,1}, // Battle
        
        {4,10,1,1,T_AMR,0,0,0,1},  // Back_main
        {5,11,1,1,T_AMR,0,0,0,1},  // Store
        {6,12,1,1,T_AMR,0,0,0,2},  // Stage list  trynote
        {7,13,1,1,T_AMR,0,0,0,2},  // Battle       backnote
        {8,14,1,1,T_AMR,0,0,0,2},  // Battle    receivenote
        {9,15,1,1,T_AMR,0,0,0,2},  // Battle    sendnote
        
        {10,20,1,1,T_AMR,0,0,0,2},  // PAUSE
        {11,21,1,1,T_AMR,0,0,0,2},  
        {12,22,1,1,T_AMR,0,0,0,2},   //YOURTURN
        {13,23,1,1,T_AMR,0,0,0,2},   //OTHERTURN
        
        {14,30,1,1,T_AMR,0,0,0,2},  //GAMEOVER
        {15,31,1,1,T_AMR,0,0,0,2},  
        {16,32,1,1,T_AMR,0,0,0,2},   
        {17,33,1,1,T_AMR,0,0,0,2},  
        
        {19,40,1,1,T_AMR,0,0,0,2},   
        
        {20,41,1,1,T_AMR,0,0,0,2},    //holdt10
    };

    public static Object[] players; //Contiene todos los Player para cada sonido (null si no está cargado)
    public static boolean playing = false;
    public static int currentId = -1;
    private static int currentSlot; //Slot del sonido actual
    private static int lastStarted; //Slot del último sonido en iniciarse...

    /** Crea los Player para los sonidos -- PRECARGA --
     */
    public static final void preload()
    {
        // Indexed by table row, parallel to soundTable.
        players = new Object[soundTable.length];

        //Crea todos los sonidos cuya columna 2 sea "1"...
        for(int i = 0; i < soundTable.length; i ++)
            if(soundTable[i][2] == 1)
                createPlayer(i);
    }
    
    /** Reproduce un sonido por su ID (definido en el archivo)
     */
    public static final void playSound(int id)
    {
        // currentSlot is a row index, not the id: id 19 sits in slot 18 because no row has id 18.
        currentSlot = findIndex(id);
        if(currentSlot < 0)
            return;

        //Bandera de "Activación" de sonido
        if(ManagerEngine.currentScreen < 3)
            return;

        // The MIDI tracks, ids 0 to 3, play only with sound on and the extension flag off; every
        // other id plays if either flag is on.
        if(id >= 0 && id < 4)
        {
            if(ManagerEngine.settings[FLAG2_SOUND_ON] != 1 || ManagerEngine.settings[EXTENSION_SOUND_ON] == 1)
                return;
        }
        else
        {
            if(ManagerEngine.settings[EXTENSION_SOUND_ON] != 1 && ManagerEngine.settings[FLAG2_SOUND_ON] != 1)
                return;
        }

        //Detiene los sonidos que sean menos importantes...
        for(int i = 0; i < players.length; i ++)
            if(soundTable[i][8] < soundTable[currentSlot][8])
                stopSound(i);
                
        // Preloaded rows already have a player; other rows are created on first use and then kept.
        if(soundTable[currentSlot][2] == 1)
        {
            startPlayer(currentSlot);
            return;
        }

        createPlayer(currentSlot);
        startPlayer(currentSlot);
    }


    /** Stops the specified sound
     */
    public static final void stopSound(int id)
    {
        int slot;
        if((slot = findIndex(id)) < 0)
            return;
        
        stopPlayer(slot);
    }

    /** Stops ALL sounds being played...
     */
    public static final void stopAll()
    {
        // Stops every slot, including those never loaded; null players are skipped in stopPlayer.
        int i = soundTable.length;
        while(-- i >= 0)
            stopPlayer(i);
            
        playing = false;
        currentId = -1;
   }

    /** Stops the player
     */
    private static final void stopPlayer(int slot)
    {
        // Rows whose type is not MIDI, iMelody or AMR are ignored.
        switch(soundTable[slot][T_SOUND_TYPE])
        {
            case T_MIDI:
            case T_IMELODY:
            case T_AMR:
                try
                {
                    if(players[slot] != null)
                    {
                        ((Player)players[slot]).stop();
                    }
                }
                catch(Exception e) {}

                break;
        }
    }

    /** Creates the player for the specified slot
     */
    private static final void createPlayer(int slot)
    {
        if(players[slot] != null)
            return;
        String ext = null;
        String mimeType = null;
        switch(soundTable[slot][T_SOUND_TYPE])
        {
            case T_MIDI:
                ext = ".mid";
                mimeType = "audio/midi";
                break;

            case T_IMELODY:
                ext = ".iml";
                mimeType = "audio/imelody";
                break;

            case T_AMR:
                ext = ".amr";
                mimeType = "audio/amr";
                break;
        }

        if(players[slot] != null || ext == null || mimeType == null)
            return;

        String prefix;
        byte fileNumber;

        // Single-digit file numbers get a leading zero: row 0 loads "/00.mid", row 4 loads
        // "/10.amr".
        if((fileNumber = soundTable[slot][T_SOUND_NOT_GROUPED]) < 10)
            prefix = "0";
        else
            prefix = "";

        InputStream is = instance.getClass().getResourceAsStream("/" + prefix + fileNumber + ext);
        try
        {
            // Any failure is swallowed; if createPlayer throws, the slot stays null, its stream is
            // closed and playSound silently does nothing.
            players[slot] = Manager.createPlayer(is, mimeType);

            if(players[slot] != null)
            {
                ((Player)players[slot]).prefetch();
                // Only slots 0 to 3 report events, and they go to ManagerEngine.soundPlayer, not to
                // this listener.
                if((slot >= 1 && slot < 4) || slot == 0)
                    ((Player)players[slot]).addPlayerListener(ManagerEngine.soundPlayer);
            }
        }
        catch(Exception e)
        {
            try { if(players[slot] == null) is.close(); } catch(Exception x) { }
        }
    }

    /** Starts the player with it's slot id
     */
    private static final void startPlayer(int slot)
    {
        switch(soundTable[slot][T_SOUND_TYPE])
        {
            case T_MIDI:
            case T_IMELODY:
            case T_AMR:

                if(players[slot] != null)
                {
                    Player p = (Player)players[slot];

                    // Only a PREFETCHED player starts, and only while the last started slot is not
                    // still STARTED, so a new sound never cuts off one already playing. A player
                    // whose prefetch failed stays REALIZED and is never started here.
                    if(p.getState() == Player.PREFETCHED)
                    {
                        //No se encuentra en EXECUTIVE.... permite la salida...
                        if(players[lastStarted] == null || ((Player)players[lastStarted]).getState() != Player.STARTED)
                        {
                            if(soundTable[slot][T_SOUND_LOOPS] < 0)
                                p.setLoopCount(-1);
                            else
                                p.setLoopCount(soundTable[slot][T_SOUND_LOOPS] + 1);

                            try
                            {
                                p.start();
                                lastStarted = slot;
                            }
                            catch(Exception e) { }

                            // With cicle_play 0 the player is dropped after starting, so the next
                            // playSound creates it again.
                            if(soundTable[slot][T_SOUND_CICLE_PLAY] == 0)
                                players[slot] = null;
                        }
                    }
                }
                break;
        }
    }

    /** Looks up for the slot of the specified sound id
     */
    private static final int findIndex(int id)
    {
        for(int i = 0; i < soundTable.length; i ++)
            if(soundTable[i][T_SOUND_ID] == id)
                return i;

        return -1;
    }

    /** Player listener...
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        // With sound off, events are ignored, so playing and currentId are left unchanged.
        if(ManagerEngine.settings[FLAG2_SOUND_ON] != 1)
            return;

        if(event.equals(PlayerListener.END_OF_MEDIA))
        {
            try
            {
                player.stop();
                playing = false;
                currentId = -1;
            }
            catch(Exception e) { }
        }
        else if(event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.ERROR))
        {
            /* Stop the player -- terminado o en error... */
            try
            {
                player.getMediaTime();
                player.stop();
                playing = false;
                currentId = -1;
            }
            catch(Exception e) { }
        }
    }

    public SoundPlayer()
    {
        // Must come before preload(), because createPlayer loads resources through
        // instance.getClass().
        SoundPlayer.instance = this;
        preload();
    }
}
