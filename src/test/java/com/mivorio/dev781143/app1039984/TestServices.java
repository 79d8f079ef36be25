package com.mivorio.dev781143.app1039984;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app's services for a test as Android would: a screen's bind to AudioService (or
 * AudioCacheService) gets the running service, and each intent started with startService reaches
 * its service's onStartCommand (the service is created at its first intent).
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
}
