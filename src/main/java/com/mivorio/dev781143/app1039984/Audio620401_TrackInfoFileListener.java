package com.mivorio.dev781143.app1039984;

final class Audio620401_TrackInfoFileListener implements StreamInfoLoader.LoadCallback
{

	final Audio620401 this$0;

	final AudioItem val$item;

	Audio620401_TrackInfoFileListener( Audio620401 audio, AudioItem audioitem )
	{
		this.this$0 = audio;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo( LoadResult result )
	{
		Audio620401.showTrackInfo( this.this$0, val$item, result );
	}

	@Override
	public final void onUrlChanged( String bodyResponse, int errorCode )
	{
		// Only error codes -3 and -1 (the server answered, but with no status line) keep the item's
		// uri in lastBadHtml, which the activity compares uris with. Any other code is ignored.
		if ( errorCode == -3 || errorCode == -1 )
		{
			this.this$0.lastBadHtml = val$item.uri;
			return;
		}
	}

}
