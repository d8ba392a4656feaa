package com.prinemex.youssou;

final class Audioplayer_1590395580_bdf22855da$17 implements TrackInfoCallback {
    final /* synthetic */ Audioplayer_1590395580_bdf22855da this$0;
    final /* synthetic */ AudioItem val$audioItem;
    
    Audioplayer_1590395580_bdf22855da$17(final Audioplayer_1590395580_bdf22855da owner, final AudioItem val$audioItem) {
        this.this$0 = owner;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void onResult(final TrackInfo trackInfo) {
        // Closes dialog 3 before the info dialog is filled in.
        this.this$0.removeDialog(3);
        Audioplayer_1590395580_bdf22855da.access$5300(this.this$0);
        this.this$0.trackTitle = this.val$audioItem.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackGenre = trackInfo.genre;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.val$audioItem.description;
        Audioplayer_1590395580_bdf22855da.access$5100(this.this$0);
        this.this$0.infoDialogRequested = true;
        Audioplayer_1590395580_bdf22855da.access$5500(this.this$0);
        // The fields are all set before the dialog is shown, since the dialog reads them.
        this.this$0.showDialog(2);
    }
}
