package com.mivorio.dev781143.app1039984;

final class Audio620401_TrackInfoReloadTask implements Runnable
{

final Audio620401 this$0;

final AudioItem val$item;

	Audio620401_TrackInfoReloadTask(Audio620401 audio, AudioItem audioitem) {
		this.this$0=audio;
		this.val$item=audioitem;
		
	}

@Override
public final void run()
{
	// Shows only the item's own title and description, with every other field blank.
	this.this$0.removeDialog( 3 );
	Audio620401.clearTrackInfo( this.this$0 );
	Audio620401.resetTrackInfoState( this.this$0 );
	this.this$0.trackInfoTitle = val$item.title;
	this.this$0.trackInfoArtist = "";
	this.this$0.trackInfoAlbum = "";
	this.this$0.trackInfoYear = "";
	this.this$0.trackInfoShoutcast = "";
	this.this$0.trackInfoDescription = val$item.description;
	Audio620401.bindTrackInfo( this.this$0 );
	this.this$0.showingTrackInfo = true;
	this.this$0.showDialog( 2 );
	return;
}
}
