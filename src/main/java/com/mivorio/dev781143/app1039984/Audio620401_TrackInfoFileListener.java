package com.mivorio.dev781143.app1039984;

final class Audio620401_TrackInfoFileListener implements StreamInfoLoader.LoadCallback
{

	final Audio620401 owner;

	final AudioItem item;

	Audio620401_TrackInfoFileListener( Audio620401 audio, AudioItem audioitem )
	{
		this.owner = audio;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo( LoadResult result )
	{
		Audio620401.showTrackInfo( this.owner, item, result );
	}

	@Override
	public final void onNoStatusLine( String bodyResponse, int errorCode )
	{
		// Only error codes HTTP_ERROR and NOT_STATUS_LINE (the server answered, but with no status
		// line) keep the item's uri in lastBadHtml, which the activity compares uris with. Any other
		// code is ignored.
		if ( errorCode == StreamInfoLoader.HTTP_ERROR || errorCode == StreamInfoLoader.NOT_STATUS_LINE )
		{
			this.owner.lastBadHtml = item.uri;
			return;
		}
	}

}
