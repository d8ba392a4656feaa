package com.prinemex.youssou;

import android.app.Activity;

/** SKELETON: to be written. */
public class Audioplayer_1590395580_bdf22855da extends Activity {
    String trackInfoError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean infoDialogRequested;

    static void access$3300(Audioplayer_1590395580_bdf22855da owner, AudioItem item, TrackInfo2 info) {
    }

    static void access$5100(Audioplayer_1590395580_bdf22855da owner) {
    }

    static void access$5300(Audioplayer_1590395580_bdf22855da owner) {
    }

    static void access$5500(Audioplayer_1590395580_bdf22855da owner) {
    }
}
