package com.prinemex.youssou;

/**
 * Listener that forwards a fetched track back to the owner together with the item it was requested
 * for.
 */
final class Audioplayer_1590395580_6ba226db5d$16 implements TrackInfoFetcher.ResultListener
{
    final Audioplayer_1590395580_6ba226db5d owner;
    final AudioItem audioItem;
    
    Audioplayer_1590395580_6ba226db5d$16(final Audioplayer_1590395580_6ba226db5d owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo2) {
        Audioplayer_1590395580_6ba226db5d.access$3300(this.owner, this.audioItem, trackInfo2);
    }
    
    @Override
    public final void onError(final String errorMessage, final int n) {
        // Only codes -3 and -1 keep the message for the owner. Other error codes are dropped
        // silently.
        if (n == -3 || n == -1) {
            this.owner.errorMessage = errorMessage;
        }
    }
}
