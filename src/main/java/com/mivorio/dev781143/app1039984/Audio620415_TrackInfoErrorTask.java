/*
 * Runnable that closes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, doing the same as Audio620401's error task.
 */
package com.mivorio.dev781143.app1039984;

import android.widget.Toast;

final class Audio620415_TrackInfoErrorTask
implements Runnable
{
    final Audio620415 owner;

    Audio620415_TrackInfoErrorTask(Audio620415 audio620415) {
        this.owner = audio620415;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
