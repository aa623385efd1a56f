/*
 * Turns system audio broadcasts into the app's own broadcast actions. An audio-becoming-noisy
 * event becomes an earphone-unplugged broadcast. Media-button presses become play/pause, next or
 * previous broadcasts. Each constant below is sent as an Intent action, so any change to one must
 * be matched wherever that action is received.
 */
package com.cyvevia.audiverobase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

public class MusicIntentReceiver extends BroadcastReceiver {
    private static final String EARPHONE_UNPLUGGED = "com.cyvevia.audiverobase.earphone_unplugged";
    private static final String REMOTE_NEXT = "com.cyvevia.audiverobase.remote_next";
    private static final String REMOTE_PREVIOUS = "com.cyvevia.audiverobase.remote_previous";
    private static final String REMOTE_PLAYPAUSE = "com.cyvevia.audiverobase.remote_playpause";
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Android sends this when audio is about to leave the headphones, for example when they
        // are unplugged.
        if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            Intent plugintent = new Intent();
            plugintent.setAction(EARPHONE_UNPLUGGED);
            ctx.sendBroadcast(plugintent);
        } else if(intent.getAction().equals(
                Intent.ACTION_MEDIA_BUTTON)){
            KeyEvent keyEvent = (KeyEvent) intent
                    .getExtras().get(Intent.EXTRA_KEY_EVENT);
            // A media button sends a down event and then an up event; acting only on the down
            // event makes one press produce one broadcast.
            if(keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                return;
            Intent broadIntent = new Intent();
            switch(keyEvent.getKeyCode())
            {
                // Hook, play/pause, pause, play and stop all send the same toggle action, so the
                // receiver cannot tell a pause from a play or a stop. Key codes not listed here
                // send nothing.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    broadIntent.setAction(REMOTE_PLAYPAUSE);
                    ctx.sendBroadcast(broadIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    broadIntent.setAction(REMOTE_PLAYPAUSE);
                    ctx.sendBroadcast(broadIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    broadIntent.setAction(REMOTE_PLAYPAUSE);
                    ctx.sendBroadcast(broadIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    broadIntent.setAction(REMOTE_PLAYPAUSE);
                    ctx.sendBroadcast(broadIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    broadIntent.setAction(REMOTE_NEXT);
                    ctx.sendBroadcast(broadIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    broadIntent.setAction(REMOTE_PREVIOUS);
                    ctx.sendBroadcast(broadIntent);
                    break;
            }
        }
    }
}
