package com.mivorio.dev781143.app1039984;

import android.widget.Toast;

final class Audio620401_TrackInfoErrorTask implements Runnable
{

final Audio620401 this$0;

	Audio620401_TrackInfoErrorTask(Audio620401 audio) {
		this.this$0=audio;
		
	}

@Override
public final void run()
{
	this.this$0.removeDialog( 3 );
	// A duration of 1 is Toast.LENGTH_LONG.
	Toast.makeText( this.this$0, R.string.unable_to_get_track_info, 1 ).show();
	return;
}
}
