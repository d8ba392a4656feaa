package com.prinemex.youssou;

final class Audioplayer_1590395580_bdf22855da$18 implements Runnable {
    final /* synthetic */ Audioplayer_1590395580_bdf22855da this$0;
    final /* synthetic */ AudioItem val$audioItem;
    
    Audioplayer_1590395580_bdf22855da$18(final Audioplayer_1590395580_bdf22855da owner, final AudioItem val$audioItem) {
        this.this$0 = owner;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void run() {
        // Same as the fetch-result path with no info, but access$5500 runs before the fields are
        // set.
        this.this$0.removeDialog(3);
        Audioplayer_1590395580_bdf22855da.access$5300(this.this$0);
        Audioplayer_1590395580_bdf22855da.access$5500(this.this$0);
        this.this$0.trackTitle = this.val$audioItem.title;
        // Fields are cleared so an earlier track's metadata does not show.
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.val$audioItem.description;
        Audioplayer_1590395580_bdf22855da.access$5100(this.this$0);
        this.this$0.infoDialogRequested = true;
        this.this$0.showDialog(2);
    }
}
