package com.mivorio.dev781143.app1039984;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Records the local broadcasts of the given actions (CATEGORY_DEFAULT, as the app sends them). */
class BroadcastLog extends BroadcastReceiver implements AutoCloseable {
    final List<Intent> intents = new ArrayList<>();
    private final LocalBroadcastManager manager;

    BroadcastLog(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intents.add(intent);
    }

    /** The actions received so far, in order. */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) actions.add(intent.getAction());
        return actions;
    }

    /** Runs the main looper until an intent with this action has arrived; returns the first one. */
    Intent await(String action) {
        waitFor(() -> actions().contains(action));
        return intents.get(actions().indexOf(action));
    }

    /**
     * Runs the main looper (where broadcasts and AsyncTask results arrive) until the condition
     * holds, moving the app's clock on by a millisecond each time, as real time would.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void close() {
        manager.unregisterReceiver(this);
    }
}
