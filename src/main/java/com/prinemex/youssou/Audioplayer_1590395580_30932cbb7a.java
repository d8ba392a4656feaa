/*
 * Binds the shared player screen to Audioplayer_1590395580_30932cbb7a_PlaylistManager. Each
 * override forwards to a static method of that manager, so the current playlist and the loading
 * state live there, not in the activity.
 */
package com.prinemex.youssou;

import android.content.Intent;

/**
 * Player screen 30932cbb7a: its playlist comes from its own PlaylistManager; it shows no track
 * info.
 */
public class Audioplayer_1590395580_30932cbb7a extends PlayerScreenActivity {
    @Override
    String managerPrefix() {
        return Audioplayer_1590395580_30932cbb7a_PlaylistManager.getPackagePrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1590395580_30932cbb7a_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1590395580_30932cbb7a_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1590395580_30932cbb7a_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1590395580_30932cbb7a_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] playlistArrays() {
        // These are the four resource arrays of this screen's playlist: files, titles,
        // descriptions and track types, in that order.
        return new int[] {R.array.files_30932cbb7a, R.array.titles_30932cbb7a,
                R.array.descriptions_30932cbb7a, R.array.track_types_30932cbb7a};
    }
}
