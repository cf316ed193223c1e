package com.eldevan.semongko;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

/**
 * Records local broadcasts as a screen's receiver gets them: the last part of the action, and the
 * state, status or message that it carries.
 */
final class Broadcasts extends BroadcastReceiver {

    private final List<String> received = new ArrayList<>();

    Broadcasts(String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        // Senders add CATEGORY_DEFAULT, so without it in the filter no broadcast would match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the last dotted part is kept, so "...broadcast.ERROR" gives "ERROR".
        String text = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
        Bundle extras = intent.getExtras();
        for (String key : (extras != null ? extras.keySet() : new ArrayList<String>())) {
            // Only extras whose key ends in one of these names are appended, each after a space.
            if (key.matches(".*\\.(STATE|STATUS|ERROR_MESSAGE|NOW_PLAYING_TEXT|SEEK_POSITION)")) {
                text += " " + extras.get(key);
            }
        }
        received.add(text);
    }

    /**
     * What arrived since the last call, once the main looper has run.
     */
    List<String> take() {
        // Local broadcasts are delivered through the main looper, so it is run before reading.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> taken = new ArrayList<>(received);
        received.clear();
        return taken;
    }
}
