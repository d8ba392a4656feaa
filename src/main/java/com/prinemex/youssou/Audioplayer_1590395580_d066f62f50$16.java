package com.prinemex.youssou;

/**
 * Listener for a track-info fetch for one item; results are passed on to the activity.
 */
final class Audioplayer_1590395580_d066f62f50$16 implements TrackInfoFetcher.ResultListener {
    final Audioplayer_1590395580_d066f62f50 activity;
    final AudioItem item;

    Audioplayer_1590395580_d066f62f50$16(Audioplayer_1590395580_d066f62f50 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        Audioplayer_1590395580_d066f62f50.access$3300(this.activity, this.item, info);
    }

    @Override
    public final void onError(String message, int code) {
        // only these error codes keep their message
        switch (code) {
            case -3: 
            case -1: {
                this.activity.lastErrorMessage = message;
                break;
            }
        }
    }
}
