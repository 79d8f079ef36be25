/*
 * Runnable that closes the owner's dialog 3 and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev781143.app1039984;

import android.widget.Toast;

final class Audio620401_TrackInfoErrorTask implements Runnable
{

final Audio620401 owner;

	Audio620401_TrackInfoErrorTask(Audio620401 audio) {
		this.owner=audio;
		
	}

@Override
public final void run()
{
	this.owner.removeDialog( 3 );
	Toast.makeText( this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	return;
}
}
