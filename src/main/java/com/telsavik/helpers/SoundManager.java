/*
 * One shared instance holds the pool; soundIdsByResId maps a raw resource to its pool id, and
 * loadedSoundIds marks the ids whose load succeeded, which only the load listener fills.
 */
package com.telsavik.helpers;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

/**
 * Plays the game's raw sounds through one SoundPool. A sound is loaded the first time it is asked
 * for and played as soon as the load completes; later requests play it at once.
 */
public class SoundManager {

    /**
     * At most four sounds play at once.
     */
    private static final int MAX_STREAMS = 4;

    private static SoundManager instance;

    private final Context context;
    private final SoundPool soundPool;
    private final SparseIntArray soundIdsByResId = new SparseIntArray();
    private final SparseBooleanArray loadedSoundIds = new SparseBooleanArray();

    private SoundManager(Context context) {
        // Application context, since the instance outlives the activity that first asks for it.
        this.context = context.getApplicationContext();
        soundPool = new SoundPool.Builder()
                .setMaxStreams(MAX_STREAMS)
                .setAudioAttributes(new AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_GAME)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                            .build())
                .build();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool pool, int soundId, int status) {
                // Status 0 is success; a failed load leaves the id mapped but unmarked, so later
                // requests for that sound play nothing.
                if (status == 0) {
                    loadedSoundIds.put(soundId, true);
                    play(soundId);
                }
            }
        });
    }

    public static synchronized SoundManager getInstance(Context context) {
        if (instance == null) {
            instance = new SoundManager(context);
        }
        return instance;
    }

    public void playSounds(int rawResId) {
        // SparseIntArray returns 0 for an unknown key, which here means the sound was never
        // loaded.
        int soundId = soundIdsByResId.get(rawResId);
        if (soundId == 0) {
            soundIdsByResId.put(rawResId, soundPool.load(context, rawResId, 1));
        }
        else if (loadedSoundIds.get(soundId)) {
            // Requests made while the first load is pending are dropped; only the listener's play
            // sounds then.
            play(soundId);
        }
    }

    private void play(int soundId) {
        // Full volume on both sides, priority 1, no loop, normal rate.
        soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }

    public void onPauseActivity() {
        soundPool.autoPause();
    }

    public void onResumeActivity() {
        soundPool.autoResume();
    }
}
