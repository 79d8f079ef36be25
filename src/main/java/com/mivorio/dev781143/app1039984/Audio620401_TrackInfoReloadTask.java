/*
 * Runnable that closes dialog 3 and then fills the owner's track-info fields from one AudioItem
 * before opening dialog 2. It follows the metadata callback's null-metadata path, except that
 * resetTrackInfoState runs before any field is set, not after binding.
 */
package com.mivorio.dev781143.app1039984;

final class Audio620401_TrackInfoReloadTask implements Runnable
{

final Audio620401 owner;

final AudioItem item;

	Audio620401_TrackInfoReloadTask(Audio620401 audio, AudioItem audioitem) {
		this.owner=audio;
		this.item=audioitem;
		
	}

@Override
public final void run()
{
	// Shows only the item's own title and description, with every other field blank.
	this.owner.removeDialog( 3 );
	Audio620401.clearTrackInfo( this.owner );
	Audio620401.resetTrackInfoState( this.owner );
	this.owner.trackInfoTitle = item.title;
	this.owner.trackInfoArtist = "";
	this.owner.trackInfoAlbum = "";
	this.owner.trackInfoYear = "";
	this.owner.trackInfoShoutcast = "";
	this.owner.trackInfoDescription = item.description;
	// bindTrackInfo runs only after every trackInfo field is set, as in the metadata callback.
	Audio620401.bindTrackInfo( this.owner );
	this.owner.showingTrackInfo = true;
	this.owner.showDialog( 2 );
	return;
}
}
