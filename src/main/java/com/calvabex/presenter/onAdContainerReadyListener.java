package com.calvabex.presenter;

import android.view.View;

/**
 * Receives a loaded banner ad view (Google or Facebook) to place on screen.
 */
public interface onAdContainerReadyListener {
    void onAdContainerReady(View adContainer);
}
