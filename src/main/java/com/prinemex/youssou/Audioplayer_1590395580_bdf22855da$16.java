package com.prinemex.youssou;

final class Audioplayer_1590395580_bdf22855da$16 implements TrackInfoFetcher.ResultListener {
    final /* synthetic */ Audioplayer_1590395580_bdf22855da this$0;
    final /* synthetic */ AudioItem val$audioItem;
    
    Audioplayer_1590395580_bdf22855da$16(final Audioplayer_1590395580_bdf22855da owner, final AudioItem val$audioItem) {
        this.this$0 = owner;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo2) {
        // Passes the fetched info to the owner together with the item it belongs to.
        Audioplayer_1590395580_bdf22855da.access$3300(this.this$0, this.val$audioItem, trackInfo2);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 keep the message; other error codes are dropped without any trace.
        if (code == -3 || code == -1) {
            this.this$0.trackInfoError = message;
        }
    }
}
