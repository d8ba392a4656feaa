package com.prinemex.youssou;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audioplayer_1590395580_6ba226db5d$19 implements Runnable
{
    final Audioplayer_1590395580_6ba226db5d owner;
    
    Audioplayer_1590395580_6ba226db5d$19(final Audioplayer_1590395580_6ba226db5d owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
