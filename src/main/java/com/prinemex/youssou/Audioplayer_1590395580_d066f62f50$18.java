package com.prinemex.youssou;

/**
 * Shows the track-info dialog with only the title and location and the other fields empty.
 */
final class Audioplayer_1590395580_d066f62f50$18 implements Runnable {
    final Audioplayer_1590395580_d066f62f50 activity;
    final AudioItem item;

    Audioplayer_1590395580_d066f62f50$18(Audioplayer_1590395580_d066f62f50 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1590395580_d066f62f50.access$5300(this.activity);
        // Runs before the fields are set here, unlike the result callback, which sets them first.
        Audioplayer_1590395580_d066f62f50.access$5500(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackLocation = this.item.location;
        Audioplayer_1590395580_d066f62f50.access$5100(this.activity);
        this.activity.showTrackInfo = true;
        this.activity.showDialog(2);
    }
}
