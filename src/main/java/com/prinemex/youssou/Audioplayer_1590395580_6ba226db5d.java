/*
 * Adds a track-info dialog to the shared player screen, on top of forwarding playlist calls to its
 * own manager. A tap clears the last error and starts a fetch, and TrackInfoListener keeps the
 * message of errors -1 and -3. When the fetch returns, onTrackInfoFetched picks the tagged dialog,
 * the untagged dialog or a toast. Both dialog paths close dialog 3, drop trackInfoFetcher, fill
 * the six info fields, push them through setInfo, set showInfo and show dialog 2 anew.
 */
package com.prinemex.youssou;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen 6ba226db5d: its playlist comes from its own PlaylistManager; a tap shows the
 * track's info.
 */
public class Audioplayer_1590395580_6ba226db5d extends PlayerScreenActivity {
    /**
     * Set only by TrackInfoListener.onError for codes -1 and -3, and cleared on each tap; if it is
     * non-null when a fetch ends without info, the toast is chosen.
     */
    String errorMessage;
    /**
     * itemName through itemDetail are the six values that updateInfo passes to setInfo, in this
     * order.
     */
    String itemName;
    String artist;
    String album;
    String genre;
    String extra;
    String itemDetail;
    /**
     * Both dialog paths set it; isInfoRequested reports it and clearInfoRequest resets it.
     */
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
        // It is cleared first, so that an error kept from an earlier fetch cannot turn this
        // fetch's empty result into a toast.
        errorMessage = null;
        fetchTrackInfo(item, new TrackInfoListener(this, item));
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
    static void onTrackInfoFetched(Audioplayer_1590395580_6ba226db5d owner, AudioItem item, FetchedTrackInfo info) {
        // Example: a null result after onError(msg, -1) shows the toast; after an error with any
        // other code, or after no error at all, the dialog opens with empty tags.
        if (info != null) {
            // This runs on the calling thread, while both null-result paths go through
            // runOnUiThread.
            new ShowInfoCallback(owner, item).onResult(info);
        } else {
            owner.runOnUiThread(owner.errorMessage != null
                    ? new ShowFetchError(owner)
                    : new ShowInfoWithoutTags(owner, item));
        }
    }

    static void updateInfo(Audioplayer_1590395580_6ba226db5d owner) {
        owner.setInfo(owner.itemName, owner.artist, owner.album, owner.genre, owner.extra, owner.itemDetail);
    }

    static void clearTrackInfoFetcher(Audioplayer_1590395580_6ba226db5d owner) {
        owner.trackInfoFetcher = null;
    }

    static void removeInfoDialog(Audioplayer_1590395580_6ba226db5d owner) {
        owner.removeDialog(2);
    }

    static final class TrackInfoListener implements TrackInfoFetcher.ResultListener
    {
        final Audioplayer_1590395580_6ba226db5d owner;
        final AudioItem audioItem;

        TrackInfoListener(final Audioplayer_1590395580_6ba226db5d owner, final AudioItem audioItem) {
            this.owner = owner;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(final FetchedTrackInfo trackInfo) {
            onTrackInfoFetched(this.owner, this.audioItem, trackInfo);
        }

        @Override
        public final void onError(final String errorMessage, final int code) {
            // Other codes leave the field null, so a later null result still opens the dialog
            // without tags.
            if (code == -3 || code == -1) {
                this.owner.errorMessage = errorMessage;
            }
        }
    }

    static final class ShowInfoCallback implements TrackInfoCallback
    {
        final Audioplayer_1590395580_6ba226db5d owner;
        final AudioItem audioItem;

        ShowInfoCallback(final Audioplayer_1590395580_6ba226db5d owner, final AudioItem audioItem) {
            this.owner = owner;
            this.audioItem = audioItem;
        }

        @Override
        public final void onResult(final TrackInfo trackInfo) {
            // Dialog 3 is closed on every outcome, the error toast included.
            this.owner.removeDialog(3);
            clearTrackInfoFetcher(this.owner);
            this.owner.itemName = this.audioItem.title;
            if (trackInfo != null) {
                this.owner.artist = trackInfo.artist;
                this.owner.album = trackInfo.album;
                this.owner.genre = trackInfo.genre;
            }
            else {
                // A null TrackInfo gives the same empty tags as ShowInfoWithoutTags.
                this.owner.genre = this.owner.album = this.owner.artist = "";
            }
            this.owner.extra = "";
            this.owner.itemDetail = this.audioItem.description;
            updateInfo(this.owner);
            this.owner.showInfo = true;
            // Removing dialog 2 before showDialog makes Android build it again from the fields
            // just set, instead of reusing the old instance.
            removeInfoDialog(this.owner);
            this.owner.showDialog(2);
        }
    }

    static final class ShowInfoWithoutTags implements Runnable
    {
        final Audioplayer_1590395580_6ba226db5d owner;
        final AudioItem audioItem;

        ShowInfoWithoutTags(final Audioplayer_1590395580_6ba226db5d owner, final AudioItem audioItem) {
            this.owner = owner;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            clearTrackInfoFetcher(this.owner);
            // Here dialog 2 is removed before the fields are set, unlike in ShowInfoCallback;
            // showDialog below still builds it anew.
            removeInfoDialog(this.owner);
            this.owner.itemName = this.audioItem.title;
            this.owner.genre = this.owner.album = this.owner.artist = "";
            this.owner.extra = "";
            this.owner.itemDetail = this.audioItem.description;
            updateInfo(this.owner);
            this.owner.showInfo = true;
            this.owner.showDialog(2);
        }
    }

    static final class ShowFetchError implements Runnable
    {
        final Audioplayer_1590395580_6ba226db5d owner;

        ShowFetchError(final Audioplayer_1590395580_6ba226db5d owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // This closes dialog 3 but leaves trackInfoFetcher, showInfo and the info fields as
            // they were.
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
