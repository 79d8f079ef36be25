package com.mivorio.dev781143.app1039984;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * The application under Robolectric (robolectric.properties). LocalBroadcastManager is a static
 * singleton that outlives a test, with the receivers of the screens and services the test left
 * running: each test starts with a new one, so those receivers hear nothing of the next test.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
