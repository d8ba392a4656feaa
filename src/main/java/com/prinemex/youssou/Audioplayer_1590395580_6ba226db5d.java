package com.prinemex.youssou;

import android.app.Activity;

/** SKELETON: to be written. */
public class Audioplayer_1590395580_6ba226db5d extends Activity {
    String errorMessage;
    String itemName;
    String artist;
    String album;
    String genre;
    String extra;
    String itemDetail;
    boolean showInfo;

    static void access$3300(Audioplayer_1590395580_6ba226db5d owner, AudioItem item, TrackInfo2 info) {
    }

    static void access$5100(Audioplayer_1590395580_6ba226db5d owner) {
    }

    static void access$5300(Audioplayer_1590395580_6ba226db5d owner) {
    }

    static void access$5500(Audioplayer_1590395580_6ba226db5d owner) {
    }
}
