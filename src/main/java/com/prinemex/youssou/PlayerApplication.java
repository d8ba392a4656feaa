package com.prinemex.youssou;

import android.app.Application;

/** SKELETON: to be written. */
public class PlayerApplication extends Application {
}
