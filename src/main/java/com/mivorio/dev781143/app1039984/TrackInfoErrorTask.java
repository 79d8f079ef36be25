package com.mivorio.dev781143.app1039984;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports with a long toast that track info could not be obtained.
 */
final class TrackInfoErrorTask implements Runnable {

    private final Audio621264 audio;

    TrackInfoErrorTask(Audio621264 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio621264.IDD_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
