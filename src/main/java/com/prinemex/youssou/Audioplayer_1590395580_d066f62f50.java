package com.prinemex.youssou;

import android.app.Activity;

/** SKELETON: to be written. */
public class Audioplayer_1590395580_d066f62f50 extends Activity {
    String lastErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;
    boolean showTrackInfo;

    static void access$3300(Audioplayer_1590395580_d066f62f50 owner, AudioItem item, TrackInfo2 info) {
    }

    static void access$5100(Audioplayer_1590395580_d066f62f50 owner) {
    }

    static void access$5300(Audioplayer_1590395580_d066f62f50 owner) {
    }

    static void access$5500(Audioplayer_1590395580_d066f62f50 owner) {
    }
}
