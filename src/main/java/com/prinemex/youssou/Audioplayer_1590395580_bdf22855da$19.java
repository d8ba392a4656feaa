package com.prinemex.youssou;

import android.widget.Toast;

final class Audioplayer_1590395580_bdf22855da$19 implements Runnable {
    final /* synthetic */ Audioplayer_1590395580_bdf22855da this$0;
    
    Audioplayer_1590395580_bdf22855da$19(final Audioplayer_1590395580_bdf22855da this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is closed first; the duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
