/*
 * Plays short raw sound resources through a single MediaPlayer, gated by the soundonoff setting in
 * the SyrazoQuarotec preferences. Each play stops and releases the previous player before creating
 * a new one, so a new sound cuts off any sound still playing.
 */
package syrazo.taximetter;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.syrazo.trippi.quarotec.R;

import app.util.StringPairHelper;

import java.util.HashMap;

import app.prefs.Settings2;

public class SoundPlayer extends Thread {

    private int slotA =0;
    private int slotB =1;
    private int slotC =2;
    private boolean paused;
    private boolean playing;
    private Context context;
    private HashMap<Integer, Integer> soundIds = null;
    private AudioManager audioManager = null;
    private float volume = 0f;
    private boolean soundEnabled = true;


    public  MediaPlayer mediaPlayer=null;

    public SoundPlayer(Context context){
        this.context =context;

        StringPairHelper.handleFirst("SOUND", "INITIAL SOUNDS");
            playing = false;
            paused = false;
        // Read once here, so changing soundonoff later has no effect on an existing player.
        soundEnabled = new Settings2(context, "SyrazoQuarotec").isTrueDefault("soundonoff");


    }

    public void  playWarning(){
        if(!soundEnabled)return;

        this.playResource(R.raw.warning);


    }

    public void playAlert(){
        if (!soundEnabled) return;
        this.playResource(R.raw.warning);


    }

    /**
     * This method has no check of its own, but the soundEnabled test in playResource still
     * applies.
     */
    public void playNewMessage(){
        this.playResource(R.raw.newmsg);

    }

    public  void playResource(int ressourceId){
        if (!soundEnabled) return;
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
				mediaPlayer.release();
                mediaPlayer = null;
            }
            // MediaPlayer.create returns null when the resource cannot be prepared; the exception
            // that start then throws is only logged.
            mediaPlayer =  MediaPlayer.create(context, ressourceId);
            mediaPlayer.start();
        }catch(Exception ex) {Log.e("TaxiSound",ex.toString());}
    }

    public void playClick() {
        StringPairHelper.handleFirst("SOUND", "PLAY START");

        if (!soundEnabled) return;

        this.playResource(R.raw.woodclick);
    }

    public void playStop() {
        if (!soundEnabled) return;

        this.playResource(R.raw.stop);
    }
}
