/*
 * Removes the owner's managed dialog 3, then shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev781143.app1039984;

import android.widget.Toast;

final class Audio620395_TrackInfoErrorTask implements Runnable {
  final Audio620395 owner;

  Audio620395_TrackInfoErrorTask(Audio620395 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
