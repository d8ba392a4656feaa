package com.prinemex.youssou;

import android.content.Intent;

/**
 * Player screen 6ba226db5d: its playlist comes from its own PlaylistManager; a tap shows the
 * track's info.
 */
public class Audioplayer_1590395580_6ba226db5d extends PlayerScreenActivity {
    String errorMessage;
    String itemName;
    String artist;
    String album;
    String genre;
    String extra;
    String itemDetail;
    boolean showInfo;

    @Override
    String managerPrefix() {
        return Audioplayer_1590395580_6ba226db5d_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1590395580_6ba226db5d_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1590395580_6ba226db5d_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1590395580_6ba226db5d_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1590395580_6ba226db5d_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] playlistArrays() {
        return new int[] {R.array.files_6ba226db5d, R.array.titles_6ba226db5d,
                R.array.descriptions_6ba226db5d, R.array.track_types_6ba226db5d};
    }

    @Override
    void onTrackClick(AudioItem item) {
        errorMessage = null;
        fetchTrackInfo(item, new Audioplayer_1590395580_6ba226db5d$16(this, item));
    }

    @Override
    boolean isInfoRequested() {
        return showInfo;
    }

    @Override
    void clearInfoRequest() {
        showInfo = false;
    }

    /** A fetch's result: the info dialog with the tags, a toast after errors -1 and -3, else the dialog without tags. */
    static void access$3300(Audioplayer_1590395580_6ba226db5d owner, AudioItem item, TrackInfo2 info) {
        if (info != null) {
            new Audioplayer_1590395580_6ba226db5d$17(owner, item).onResult(info);
        } else {
            owner.runOnUiThread(owner.errorMessage != null
                    ? new Audioplayer_1590395580_6ba226db5d$19(owner)
                    : new Audioplayer_1590395580_6ba226db5d$18(owner, item));
        }
    }

    static void access$5100(Audioplayer_1590395580_6ba226db5d owner) {
        owner.setInfo(owner.itemName, owner.artist, owner.album, owner.genre, owner.extra, owner.itemDetail);
    }

    static void access$5300(Audioplayer_1590395580_6ba226db5d owner) {
        owner.trackInfoFetcher = null;
    }

    static void access$5500(Audioplayer_1590395580_6ba226db5d owner) {
        owner.removeDialog(2);
    }
}
