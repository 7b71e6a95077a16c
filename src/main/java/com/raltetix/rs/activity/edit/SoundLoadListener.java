/*
 * Starts playback as soon as SoundPool finishes loading a sample and stores the stream id in the
 * activity.
 */
package com.raltetix.rs.activity.edit;

import android.media.SoundPool;

import com.raltetix.rs.util.Logger;

/** 사운드 로드가 끝나면 반복 재생한다. */
final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    final ManualConnActivity activity;

    SoundLoadListener(ManualConnActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLoadComplete(SoundPool soundPool, int sampleId,
            int status) {
        // Loop count -1 repeats until stopped; both channels at full volume, priority 1, normal
        // rate 1.0.
        activity.streamId = soundPool.play(sampleId, 1.0f, 1.0f, 1, -1, 1.0f);
        Logger.debug(activity.logTag, "playing sound");
    }
}
