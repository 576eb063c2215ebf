package com.motorola.commandcenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of Android for the tests: delivers the broadcasts and runs the services that the
 * app starts, one instance per service class as Android keeps them, an IntentService's work through
 * onHandleIntent.
 */
public final class Phone {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    public Application app() {
        return app;
    }

    /** Runs everything the app has asked for, and what that asks for in turn, until it settles. */
    public void settle() {
        ShadowApplication shadowApp = shadowOf(app);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent stopped = shadowApp.getNextStoppedService();
            if (stopped != null) {
                ServiceController<? extends Service> c = running.remove(stopped.getComponent().getClassName());
                if (c != null)
                    c.destroy();
                continue;
            }
            Intent next = shadowApp.getNextStartedService();
            if (next == null)
                return;
            deliver(next);
        }
        throw new AssertionError("the app never settles");
    }

    /** Runs only the next service start the app asked for; false when there is none. */
    public boolean step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedService();
        if (next != null)
            deliver(next);
        return next != null;
    }

    /** The running instance of a service, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = running.get(cls.getName());
        return c == null ? null : (T) c.get();
    }

    /** Drops what the app asked for without running it. */
    public void discardStartedServices() {
        ShadowApplication shadowApp = shadowOf(app);
        while (shadowApp.getNextStartedService() != null) { }
        while (shadowApp.getNextStoppedService() != null) { }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
            ServiceController<? extends Service> c = running.get(name);
            if (c == null) {
                c = Robolectric.buildService(cls, intent).create();
                running.put(name, c);
            }
            if (IntentService.class.isAssignableFrom(cls)) {
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(c.get(), intent);
            } else {
                c.withIntent(intent).startCommand(0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("cannot run " + name, e);
        }
    }
}
