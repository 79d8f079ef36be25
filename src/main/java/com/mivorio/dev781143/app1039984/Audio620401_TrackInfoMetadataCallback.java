/*
 * Receives a track's metadata and fills the owner's track-info fields from it and from the item.
 * It uses empty strings when the metadata is null, then binds these fields, resets the track-info
 * state, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev781143.app1039984;

final class Audio620401_TrackInfoMetadataCallback implements MetadataCallback
{

	final Audio620401 owner;

	final AudioItem item;

	Audio620401_TrackInfoMetadataCallback( Audio620401 audio, AudioItem audioitem )
	{
		this.owner = audio;
		this.item = audioitem;
	}

	@Override
	public final void onMetadata( TrackMetadata md )
	{
		this.owner.removeDialog( 3 );
		Audio620401.clearTrackInfo( this.owner );
		// The title and description always come from the item, whether or not metadata arrived.
		this.owner.trackInfoTitle = item.title;
		if ( md != null )
		{
			this.owner.trackInfoArtist = md.artist;
			this.owner.trackInfoAlbum = md.album;
			this.owner.trackInfoYear = md.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		Audio620401.bindTrackInfo( this.owner );
		this.owner.showingTrackInfo = true;
		Audio620401.resetTrackInfoState( this.owner );
		this.owner.showDialog( 2 );
	}

}
