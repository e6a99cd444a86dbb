/*
 * Reacts to the broadcast that the background service sends once its queue is empty by starting
 * HomeActivity.
 */
package com.jalletro.looknread.threading.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalletro.looknread.presentation.ui.activity.HomeActivity;

public class SynthInBackgroundReceiver extends BroadcastReceiver {
    /**
     * SynthInBackgroundService sets this string as the action of its completion broadcast.
     */
    public static String SYNTH_COMPLETED_ACTION = "com.jalletro.looknread.SYNTH_COMPLETED_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called when the synthesis-completed broadcast is received.
        Log.wtf("MAX RECEIVER", "Not yet implemented");

        Intent activityIntent = new Intent(context, HomeActivity.class);
        // A receiver's context is not an activity, so NEW_TASK is needed; CLEAR_TOP removes
        // activities above an existing HomeActivity.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(activityIntent);
    }
}
