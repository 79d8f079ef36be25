package com.mivorio.dev781143.app1039984;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app's services for a screen's test as Android would: a screen's bind to AudioService (or
 * AudioCacheService) gets the running service, and each intent started with startService reaches
 * its service's onStartCommand (the service is created at its first intent). Also opens a screen
 * and works its rows as the user does.
 */
final class TestServices {
    private static final String P = "com.mivorio.dev781143.app1039984.";

    private final Application app;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Class<? extends Service>> replacements = new HashMap<>();
    private int startId;

    TestServices(Application app) {
        this.app = app;
        // The screens bind with START, and with PLAY when a track is tapped before the bind.
        for (String action : new String[]{ "audio.action.START", "audio.action.PLAY" }) {
            Intent bind = new Intent(P + action, null, app, AudioService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, AudioService.class),
                    get(AudioService.class).onBind(bind));
        }
        // Screens that cache downloads bind AudioCacheService with its START.
        Intent bind = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, AudioCacheService.class),
                get(AudioCacheService.class).onBind(bind));
    }

    /**
     * Has the intents for service run by the test's subclass of it (e.g. one reading its feeds from
     * 127.0.0.1); call it before that service is first needed.
     */
    <T extends Service> void replace(Class<T> service, Class<? extends T> with) {
        replacements.put(service.getName(), with);
    }

    /**
     * The service of that class (or of its replacement), created if it is not running yet.
     */
    <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(replacements.getOrDefault(type.getName(), type)).create();
            services.put(type.getName(), controller);
        }
        return type.cast(controller.get());
    }

    /**
     * Hands every intent started so far to its service, and runs the main looper after each,
     * until none is left.
     */
    void run() {
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * The intent with which the launcher's row for that screen opens it.
     */
    Intent launch(Class<? extends Activity> screen) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            shadowOf(list).performItemClick(i);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            if (intent.getComponent().getClassName().equals(screen.getName())) return intent;
        }
        throw new AssertionError("no launcher row opens " + screen.getSimpleName());
    }

    /**
     * The next intent started for that service; intents to others are passed over, not run.
     */
    Intent nextStarted(Class<? extends Service> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        throw new AssertionError("nothing started for " + service.getSimpleName());
    }

    /**
     * The view of the screen's row at position, once its list has laid it out (again after a change).
     */
    static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        BroadcastLog.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Builds the row's context menu as a long press does (the screen's entries, then the adapter's
     * row actions), and picks its entry of that group, whose item id is the row.
     */
    static void selectInRowMenu(Activity screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                assertEquals(position, item.getItemId());
                screen.onContextItemSelected(item);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no group " + group + " in the menu of row " + position);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The text of a track-info row, or null when the row is hidden.
     */
    static String shown(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
