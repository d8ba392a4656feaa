package com.prinemex.youssou;

import android.content.Intent;

/**
 * Player screen bdf22855da: its playlist comes from its own PlaylistManager; a tap shows the
 * track's info.
 */
public class Audioplayer_1590395580_bdf22855da extends PlayerScreenActivity {
    String trackInfoError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean infoDialogRequested;

    @Override
    String managerPrefix() {
        return Audioplayer_1590395580_bdf22855da_PlaylistManager.getPackagePrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1590395580_bdf22855da_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1590395580_bdf22855da_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1590395580_bdf22855da_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1590395580_bdf22855da_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] playlistArrays() {
        return new int[] {R.array.files_bdf22855da, R.array.titles_bdf22855da,
                R.array.descriptions_bdf22855da, R.array.track_types_bdf22855da};
    }

    @Override
    void onTrackClick(AudioItem item) {
        trackInfoError = null;
        fetchTrackInfo(item, new Audioplayer_1590395580_bdf22855da$16(this, item));
    }

    @Override
    boolean isInfoRequested() {
        return infoDialogRequested;
    }

    @Override
    void clearInfoRequest() {
        infoDialogRequested = false;
    }

    /** A fetch's result: the info dialog with the tags, a toast after errors -1 and -3, else the dialog without tags. */
    static void access$3300(Audioplayer_1590395580_bdf22855da owner, AudioItem item, TrackInfo2 info) {
        if (info != null) {
            new Audioplayer_1590395580_bdf22855da$17(owner, item).onResult(info);
        } else {
            owner.runOnUiThread(owner.trackInfoError != null
                    ? new Audioplayer_1590395580_bdf22855da$19(owner)
                    : new Audioplayer_1590395580_bdf22855da$18(owner, item));
        }
    }

    static void access$5100(Audioplayer_1590395580_bdf22855da owner) {
        owner.setInfo(owner.trackTitle, owner.trackArtist, owner.trackAlbum, owner.trackGenre, owner.trackComment, owner.trackDescription);
    }

    static void access$5300(Audioplayer_1590395580_bdf22855da owner) {
        owner.trackInfoFetcher = null;
    }

    static void access$5500(Audioplayer_1590395580_bdf22855da owner) {
        owner.removeDialog(2);
    }
}
