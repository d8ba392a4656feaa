package com.prinemex.youssou;

/**
 * On success, fills the activity's track fields from the details and shows dialog 2. Null details
 * leave artist, album and genre empty.
 */
final class Audioplayer_1590395580_d066f62f50$17 implements TrackInfoCallback {
    final Audioplayer_1590395580_d066f62f50 activity;
    final AudioItem item;

    Audioplayer_1590395580_d066f62f50$17(Audioplayer_1590395580_d066f62f50 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo details) {
        // Dialog 3 is removed first so it is not left over when dialog 2 appears.
        this.activity.removeDialog(3);
        Audioplayer_1590395580_d066f62f50.access$5300(this.activity);
        this.activity.trackTitle = this.item.title;
        if (details != null) {
            this.activity.trackArtist = details.artist;
            this.activity.trackAlbum = details.album;
            this.activity.trackGenre = details.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        // The comment is never filled from the details, so it is always cleared.
        this.activity.trackComment = "";
        this.activity.trackLocation = this.item.location;
        Audioplayer_1590395580_d066f62f50.access$5100(this.activity);
        this.activity.showTrackInfo = true;
        Audioplayer_1590395580_d066f62f50.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
