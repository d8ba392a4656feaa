package com.prinemex.youssou;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast that track info could not be fetched.
 */
final class Audioplayer_1590395580_d066f62f50$19 implements Runnable {
    final Audioplayer_1590395580_d066f62f50 activity;

    Audioplayer_1590395580_d066f62f50$19(Audioplayer_1590395580_d066f62f50 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
