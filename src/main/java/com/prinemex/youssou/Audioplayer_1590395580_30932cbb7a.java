package com.prinemex.youssou;

import android.app.Activity;

/** SKELETON: to be written. */
public class Audioplayer_1590395580_30932cbb7a extends Activity {
}
