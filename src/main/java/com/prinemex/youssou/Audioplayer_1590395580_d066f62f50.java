/*
 * A player screen that gives the shared screen base its own playlist manager's prefix, load
 * intent, busy check and stored playlist, plus four string-array resource ids. It turns a tap on a
 * track into a tag fetch whose outcome opens an info dialog. The fetch listener keeps error
 * messages for codes -1 and -3 in lastErrorMessage. When the fetch hands over null info, that
 * field picks between an error toast and a dialog built from the item alone. The result classes
 * copy title, tags and location into the track fields, pass them to setInfo, set showTrackInfo and
 * rebuild dialog 2, whose dismissal clears the flag.
 */
package com.prinemex.youssou;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen d066f62f50: its playlist comes from its own PlaylistManager; a tap shows the
 * track's info.
 */
public class Audioplayer_1590395580_d066f62f50 extends PlayerScreenActivity {
    /**
     * Set only by TrackInfoListener.onError for codes -1 and -3 and reset to null on each tap;
     * when non-null at a null result, it selects ShowFetchError.
     */
    String lastErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;
    /**
     * The base builds dialog 2 only while this is true; the dialog's dismiss listener resets it
     * through clearInfoRequest.
     */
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
        // The base reads these by position: 0 files, 1 titles, 2 descriptions, 3 track types, so
        // the order must not change.
        return new int[] {R.array.files_d066f62f50, R.array.titles_d066f62f50,
                R.array.descriptions_d066f62f50, R.array.track_types_d066f62f50};
    }

    @Override
    void onTrackClick(AudioItem item) {
        // Cleared first so that an error kept from an earlier tap cannot turn this tap's null
        // result into a toast.
        lastErrorMessage = null;
        fetchTrackInfo(item, new TrackInfoListener(this, item));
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
    static void onTrackInfoFetched(Audioplayer_1590395580_d066f62f50 owner, AudioItem item, FetchedTrackInfo info) {
        if (info != null) {
            new ShowInfoCallback(owner, item).onResult(info);
        } else {
            // Only the null-info outcomes are posted to the UI thread; the non-null branch above
            // runs on whichever thread delivered the info.
            owner.runOnUiThread(owner.lastErrorMessage != null
                    ? new ShowFetchError(owner)
                    : new ShowInfoWithoutTags(owner, item));
        }
    }

    static void updateInfo(Audioplayer_1590395580_d066f62f50 owner) {
        owner.setInfo(owner.trackTitle, owner.trackArtist, owner.trackAlbum, owner.trackGenre, owner.trackComment, owner.trackLocation);
    }

    static void clearTrackInfoFetcher(Audioplayer_1590395580_d066f62f50 owner) {
        owner.trackInfoFetcher = null;
    }

    static void removeInfoDialog(Audioplayer_1590395580_d066f62f50 owner) {
        // Removing the cached dialog makes the next showDialog(2) call onCreateDialog again, so it
        // picks up the new infoTitle and infoText.
        owner.removeDialog(2);
    }

    static final class TrackInfoListener implements TrackInfoFetcher.ResultListener {
        final Audioplayer_1590395580_d066f62f50 activity;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1590395580_d066f62f50 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(FetchedTrackInfo info) {
            onTrackInfoFetched(this.activity, this.item, info);
        }

        @Override
        public final void onError(String message, int code) {
            // only these error codes keep their message
            switch (code) {
                // Any other code leaves lastErrorMessage null; for example, onError with -2
                // followed by null info leads to ShowInfoWithoutTags, not the toast.
                case -3: 
                case -1: {
                    this.activity.lastErrorMessage = message;
                    break;
                }
            }
        }
    }

    static final class ShowInfoCallback implements TrackInfoCallback {
        final Audioplayer_1590395580_d066f62f50 activity;
        final AudioItem item;

        ShowInfoCallback(Audioplayer_1590395580_d066f62f50 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo details) {
            // Closes the progress dialog that fetchTrackInfo opened and drops the base's fetcher
            // reference.
            this.activity.removeDialog(3);
            clearTrackInfoFetcher(this.activity);
            this.activity.trackTitle = this.item.title;
            // With null details the tags become empty strings, and setInfo skips empty tags, so
            // the text then holds only the location.
            if (details != null) {
                this.activity.trackArtist = details.artist;
                this.activity.trackAlbum = details.album;
                this.activity.trackGenre = details.genre;
            } else {
                this.activity.trackArtist = "";
                this.activity.trackAlbum = "";
                this.activity.trackGenre = "";
            }
            // Passed to setInfo as its extra line; appendLine skips an empty string, so no comment
            // line is added.
            this.activity.trackComment = "";
            this.activity.trackLocation = this.item.location;
            updateInfo(this.activity);
            this.activity.showTrackInfo = true;
            // The flag is set before showDialog(2) because onCreateDialog builds the info dialog
            // only while isInfoRequested returns true.
            removeInfoDialog(this.activity);
            this.activity.showDialog(2);
        }
    }

    static final class ShowInfoWithoutTags implements Runnable {
        final Audioplayer_1590395580_d066f62f50 activity;
        final AudioItem item;

        ShowInfoWithoutTags(Audioplayer_1590395580_d066f62f50 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Gives the same fields as ShowInfoCallback with null details, but it removes the old
            // dialog 2 before filling them.
            this.activity.removeDialog(3);
            clearTrackInfoFetcher(this.activity);
            removeInfoDialog(this.activity);
            this.activity.trackTitle = this.item.title;
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
            this.activity.trackComment = "";
            this.activity.trackLocation = this.item.location;
            updateInfo(this.activity);
            this.activity.showTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    static final class ShowFetchError implements Runnable {
        final Audioplayer_1590395580_d066f62f50 activity;

        ShowFetchError(Audioplayer_1590395580_d066f62f50 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Closes the progress dialog; the toast shows a fixed string resource, not the text
            // kept in lastErrorMessage.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
