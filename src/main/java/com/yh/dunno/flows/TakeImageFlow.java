/*
 * Both the constructor and onPictureSnapped do nothing with their input.
 */
package com.yh.dunno.flows;

import android.widget.ImageView;

import java.util.logging.Handler;

public class TakeImageFlow {
    public TakeImageFlow(ImageView view, Handler handler) {

    }

    public void onPictureSnapped() {
    }
}
