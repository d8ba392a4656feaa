/*
 * Gives the shared player screen a track-info dialog and forwards its playlist calls to
 * Audioplayer_1590395580_bdf22855da_PlaylistManager. A tap clears trackInfoError and starts a
 * fetch whose TrackInfoListener keeps the message of errors -1 and -3. The fetch's result then
 * picks the tagged dialog, the untagged dialog or a toast. The dialog paths close dialog 3, clear
 * trackInfoFetcher, fill the six track fields, pass them to setInfo, set infoDialogRequested, and
 * remove and show dialog 2 so that it is rebuilt.
 */
package com.prinemex.youssou;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen bdf22855da: its playlist comes from its own PlaylistManager; a tap shows the
 * track's info.
 */
public class Audioplayer_1590395580_bdf22855da extends PlayerScreenActivity {
    /**
     * It is non-null only after onError with code -1 or -3 since the last tap; a null result then
     * shows the toast instead of the dialog.
     */
    String trackInfoError;
    /**
     * trackTitle through trackDescription are the six values that updateInfo hands to setInfo, in
     * this order.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * Both dialog paths set it; isInfoRequested returns it and clearInfoRequest resets it.
     */
    boolean infoDialogRequested;

    @Override
    String managerPrefix() {
        // This uses getPackagePrefix, as the 30932cbb7a screen does; the 6ba226db5d screen asks
        // its manager for getActionPrefix.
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
        // Resetting first keeps an error from a previous fetch from turning this fetch's null
        // result into a toast.
        trackInfoError = null;
        fetchTrackInfo(item, new TrackInfoListener(this, item));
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
    static void onTrackInfoFetched(Audioplayer_1590395580_bdf22855da owner, AudioItem item, FetchedTrackInfo info) {
        // Example: a null result after onError(msg, -3) shows the toast, while a null result after
        // no error, or after an error with another code, shows the dialog with empty artist, album
        // and genre.
        if (info != null) {
            // A non-null result is handled on the calling thread; only the null-result paths go
            // through runOnUiThread.
            new ShowInfoCallback(owner, item).onResult(info);
        } else {
            owner.runOnUiThread(owner.trackInfoError != null
                    ? new ShowFetchError(owner)
                    : new ShowInfoWithoutTags(owner, item));
        }
    }

    static void updateInfo(Audioplayer_1590395580_bdf22855da owner) {
        owner.setInfo(owner.trackTitle, owner.trackArtist, owner.trackAlbum, owner.trackGenre, owner.trackComment, owner.trackDescription);
    }

    static void clearTrackInfoFetcher(Audioplayer_1590395580_bdf22855da owner) {
        owner.trackInfoFetcher = null;
    }

    static void removeInfoDialog(Audioplayer_1590395580_bdf22855da owner) {
        owner.removeDialog(2);
    }

    static final class TrackInfoListener implements TrackInfoFetcher.ResultListener {
        final Audioplayer_1590395580_bdf22855da owner;
        final AudioItem audioItem;

        TrackInfoListener(final Audioplayer_1590395580_bdf22855da owner, final AudioItem audioItem) {
            this.owner = owner;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(final FetchedTrackInfo trackInfo) {
            onTrackInfoFetched(this.owner, this.audioItem, trackInfo);
        }

        @Override
        public final void onError(final String message, final int code) {
            // Errors with other codes are ignored, so the fetch can still end in the dialog
            // without tags.
            if (code == -3 || code == -1) {
                this.owner.trackInfoError = message;
            }
        }
    }

    static final class ShowInfoCallback implements TrackInfoCallback {
        final Audioplayer_1590395580_bdf22855da owner;
        final AudioItem audioItem;

        ShowInfoCallback(final Audioplayer_1590395580_bdf22855da owner, final AudioItem audioItem) {
            this.owner = owner;
            this.audioItem = audioItem;
        }

        @Override
        public final void onResult(final TrackInfo trackInfo) {
            // Dialog 3 is closed on every outcome, the error toast included.
            this.owner.removeDialog(3);
            clearTrackInfoFetcher(this.owner);
            this.owner.trackTitle = this.audioItem.title;
            if (trackInfo != null) {
                this.owner.trackArtist = trackInfo.artist;
                this.owner.trackAlbum = trackInfo.album;
                this.owner.trackGenre = trackInfo.genre;
            }
            else {
                // A null TrackInfo leaves the three tag fields empty, as in ShowInfoWithoutTags.
                this.owner.trackArtist = "";
                this.owner.trackAlbum = "";
                this.owner.trackGenre = "";
            }
            // trackComment is empty on both dialog paths.
            this.owner.trackComment = "";
            this.owner.trackDescription = this.audioItem.description;
            updateInfo(this.owner);
            this.owner.infoDialogRequested = true;
            // Removing dialog 2 just before showDialog makes Android create it again from the
            // fields just set, rather than reuse the earlier instance.
            removeInfoDialog(this.owner);
            this.owner.showDialog(2);
        }
    }

    static final class ShowInfoWithoutTags implements Runnable {
        final Audioplayer_1590395580_bdf22855da owner;
        final AudioItem audioItem;

        ShowInfoWithoutTags(final Audioplayer_1590395580_bdf22855da owner, final AudioItem audioItem) {
            this.owner = owner;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            // Same as the fetch-result path with no info, but removeInfoDialog runs before the fields
            // are set.
            this.owner.removeDialog(3);
            // Unlike ShowFetchError, this path clears trackInfoFetcher.
            clearTrackInfoFetcher(this.owner);
            removeInfoDialog(this.owner);
            this.owner.trackTitle = this.audioItem.title;
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
            this.owner.trackComment = "";
            this.owner.trackDescription = this.audioItem.description;
            updateInfo(this.owner);
            this.owner.infoDialogRequested = true;
            this.owner.showDialog(2);
        }
    }

    static final class ShowFetchError implements Runnable {
        final Audioplayer_1590395580_bdf22855da owner;

        ShowFetchError(final Audioplayer_1590395580_bdf22855da owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Only dialog 3 and the toast are touched: trackInfoFetcher, infoDialogRequested and
            // the track fields keep their values.
            this.owner.removeDialog(3);
            // Dialog 3 is closed first.
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
