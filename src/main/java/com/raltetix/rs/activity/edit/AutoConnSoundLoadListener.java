/*
 * SoundPool calls it once the alert sample has loaded; it plays the sample at full volume on both
 * channels, priority 1 and normal rate, and stores the stream on AutoConnActivity.
 */
package com.raltetix.rs.activity.edit;

import android.media.SoundPool;

import com.raltetix.rs.util.Logger;

final class AutoConnSoundLoadListener implements
		android.media.SoundPool.OnLoadCompleteListener {
	final AutoConnActivity activity;

	AutoConnSoundLoadListener(AutoConnActivity autoconnactivity) {
		super();
		activity = autoconnactivity;
	}

	public final void onLoadComplete(SoundPool soundpool, int sampleId, int status) {
		// Loop -1 repeats until stopped; streamId is kept so the sound can be stopped later. The
		// load status is not checked.
		activity.streamId = soundpool.play(sampleId, 1.0F, 1.0F, 1, -1, 1.0F);
		Logger.debug(activity.logTag, "playing sound");
	}
}
