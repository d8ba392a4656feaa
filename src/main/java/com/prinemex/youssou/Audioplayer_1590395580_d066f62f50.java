package com.prinemex.youssou;

import android.content.Intent;

/**
 * Player screen d066f62f50: its playlist comes from its own PlaylistManager; a tap shows the
 * track's info.
 */
public class Audioplayer_1590395580_d066f62f50 extends PlayerScreenActivity {
    String lastErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;
    boolean showTrackInfo;

    @Override
    String managerPrefix() {
        return Audioplayer_1590395580_d066f62f50_PlaylistManager.getPackagePrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1590395580_d066f62f50_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1590395580_d066f62f50_PlaylistManager.isBusyLoading(this);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1590395580_d066f62f50_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1590395580_d066f62f50_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    int[] playlistArrays() {
        return new int[] {R.array.files_d066f62f50, R.array.titles_d066f62f50,
                R.array.descriptions_d066f62f50, R.array.track_types_d066f62f50};
    }

    @Override
    void onTrackClick(AudioItem item) {
        lastErrorMessage = null;
        fetchTrackInfo(item, new Audioplayer_1590395580_d066f62f50$16(this, item));
    }

    @Override
    boolean isInfoRequested() {
        return showTrackInfo;
    }

    @Override
    void clearInfoRequest() {
        showTrackInfo = false;
    }

    /** A fetch's result: the info dialog with the tags, a toast after errors -1 and -3, else the dialog without tags. */
    static void access$3300(Audioplayer_1590395580_d066f62f50 owner, AudioItem item, TrackInfo2 info) {
        if (info != null) {
            new Audioplayer_1590395580_d066f62f50$17(owner, item).onResult(info);
        } else {
            owner.runOnUiThread(owner.lastErrorMessage != null
                    ? new Audioplayer_1590395580_d066f62f50$19(owner)
                    : new Audioplayer_1590395580_d066f62f50$18(owner, item));
        }
    }

    static void access$5100(Audioplayer_1590395580_d066f62f50 owner) {
        owner.setInfo(owner.trackTitle, owner.trackArtist, owner.trackAlbum, owner.trackGenre, owner.trackComment, owner.trackLocation);
    }

    static void access$5300(Audioplayer_1590395580_d066f62f50 owner) {
        owner.trackInfoFetcher = null;
    }

    static void access$5500(Audioplayer_1590395580_d066f62f50 owner) {
        owner.removeDialog(2);
    }
}
