package com.mivorio.dev781143.app1039984;

final class Audio620401_TrackInfoMetadataCallback implements MetadataCallback
{

	final Audio620401 this$0;

	final AudioItem val$item;

	Audio620401_TrackInfoMetadataCallback( Audio620401 audio, AudioItem audioitem )
	{
		this.this$0 = audio;
		this.val$item = audioitem;
	}

	@Override
	public final void onMetadata( TrackMetadata md )
	{
		// Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
		this.this$0.removeDialog( 3 );
		Audio620401.clearTrackInfo( this.this$0 );
		this.this$0.trackInfoTitle = val$item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if ( md != null )
		{
			this.this$0.trackInfoArtist = md.artist;
			this.this$0.trackInfoAlbum = md.album;
			this.this$0.trackInfoYear = md.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description;
		Audio620401.bindTrackInfo( this.this$0 );
		this.this$0.showingTrackInfo = true;
		Audio620401.resetTrackInfoState( this.this$0 );
		this.this$0.showDialog( 2 );
	}

}
