/*
 * Exposes a play method to the web layer that checks the URL, converts the start offset from
 * seconds to milliseconds and launches ExoPlayerActivity for a result. The call is kept alive
 * across the launch. When the activity returns, exoPlayerResult converts its millisecond position
 * and duration back to seconds and resolves that same call. A successful play therefore resolves
 * only once the player closes, while bad input or a launch failure rejects it at once.
 */
package com.lannonex.tv;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.media3.common.C;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin that launches the native ExoPlayer full-screen activity
 * and returns the playback position when it finishes.
 */
@CapacitorPlugin(name = "ExoPlayer")
public class ExoPlayerPlugin extends Plugin {

    private static final String TAG = "ChecktvPlayer";

    @PluginMethod
    public void play(PluginCall call) {
        try {
            String url = call.getString("url");
            // The title defaults to an empty string, which makes the activity hide its title view.
            String title = call.getString("title", "");
            // The offset arrives in seconds, unlike the activity, which works in milliseconds.
            double startPositionSec = call.getDouble("startPosition", 0.0);

            Log.d(TAG, "Plugin play() called");
            Log.d(TAG, "  URL: " + url);
            Log.d(TAG, "  title: " + title);
            Log.d(TAG, "  startPos: " + startPositionSec + "s");

            // An empty URL is rejected here, before any activity is started.
            if (url == null || url.isEmpty()) {
                Log.e(TAG, "Plugin play() — URL is null or empty, rejecting");
                call.reject("URL is required");
                return;
            }

            // Retain this call so the activity result callback can resolve it
            call.setKeepAlive(true);

            Intent intent = new Intent(getActivity(), ExoPlayerActivity.class);
            intent.putExtra(ExoPlayerActivity.EXTRA_URL, url);
            intent.putExtra(ExoPlayerActivity.EXTRA_TITLE, title);
            // Seconds are multiplied into milliseconds and truncated by the cast. For example,
            // 12.3456 becomes 12345.
            intent.putExtra(ExoPlayerActivity.EXTRA_START_POSITION, (long) (startPositionSec * 1000));

            Log.d(TAG, "Plugin play() — launching ExoPlayerActivity");
            // The string must match the name of the @ActivityCallback method below, or the result
            // would not be delivered to it.
            startActivityForResult(call, intent, "exoPlayerResult");
            Log.d(TAG, "Plugin play() — startActivityForResult called successfully");
        } catch (Exception e) {
            Log.e(TAG, "Plugin play() EXCEPTION: " + e.getMessage(), e);
            // The toast is posted to the UI thread because plugin methods are not guaranteed to
            // run on it.
            getActivity().runOnUiThread(() -> Toast.makeText(getActivity(),
                    "ExoPlayer launch error: " + e.getMessage(), Toast.LENGTH_LONG).show());
            call.reject("Failed to launch player: " + e.getMessage());
        }
    }

    @ActivityCallback
    private void exoPlayerResult(PluginCall call, ActivityResult result) {
        Log.d(TAG, "exoPlayerResult callback fired — resultCode: " + result.getResultCode());

        // Without a call there is nothing to resolve, so the result is only logged.
        if (call == null) {
            Log.e(TAG, "exoPlayerResult — call is null, cannot resolve");
            return;
        }

        JSObject ret = new JSObject();

        // A result code other than OK, or an Intent with no data, falls to the zeros branch.
        if (result.getResultCode() == android.app.Activity.RESULT_OK && result.getData() != null) {
            Intent data = result.getData();
            // These default to 0 when the activity finished without a player and sent only the
            // ended flag.
            long positionMs = data.getLongExtra(ExoPlayerActivity.RESULT_POSITION, 0);
            long durationMs = data.getLongExtra(ExoPlayerActivity.RESULT_DURATION, 0);
            if (durationMs == C.TIME_UNSET) {
                // The length is unknown (a live stream, or closed before it was known): answer 0.
                durationMs = 0;
            }
            boolean ended = data.getBooleanExtra(ExoPlayerActivity.RESULT_ENDED, false);
            // Milliseconds are divided back into fractional seconds. For example, 83500 becomes
            // 83.5.
            ret.put("position", positionMs / 1000.0);
            ret.put("duration", durationMs / 1000.0);
            ret.put("ended", ended);
            Log.d(TAG, "exoPlayerResult — pos: " + (positionMs / 1000.0) + "s, dur: " + (durationMs / 1000.0) + "s, ended: " + ended);
        } else {
            // The same three keys are sent as zeros and false, so the web side always sees one
            // shape of result.
            ret.put("position", 0);
            ret.put("duration", 0);
            ret.put("ended", false);
            Log.d(TAG, "exoPlayerResult — no data or not RESULT_OK, returning zeros");
        }

        call.resolve(ret);
        Log.d(TAG, "exoPlayerResult — resolved");
    }

}
