/*
 * Starts the app as Capacitor's bridge activity with ExoPlayerPlugin added to it, so the web app's
 * play calls reach the native player.
 */
package com.lannonex.tv;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The launcher activity: Capacitor's bridge shows the web app, and ExoPlayerPlugin is registered
 * before the bridge is built so that the web app can call ExoPlayer.play.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ExoPlayerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
