package com.motorola.commandcenter;

import android.content.ContentResolver;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Hands one event to the phone's check-in service, which this app does not link against: the
 * service's event class is looked up at run time, and on a phone without it nothing is sent.
 */
public class CheckinEventWrapper {

    static final String CHECKIN_EVENT_CLASS = "com.motorola.checkin.CheckinEvent";

    private Object mEvent;

    /** Whether the phone has the check-in service. */
    public static boolean isInitialized() {
        return eventClass() != null;
    }

    private static Class<?> eventClass() {
        try {
            return Class.forName(CHECKIN_EVENT_CLASS, true,
                    Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            if (Utils.dLogging())
                Utils.dLog("CheckinEventWrapper", "no check-in service: " + e);
            return null;
        }
    }

    /** Starts the event; false when the service refuses it or is missing. */
    public boolean setHeader(String tag, String id, String version, long timestamp) {
        Class<?> eventClass = eventClass();
        if (eventClass == null)
            return false;
        try {
            Constructor<?> c = eventClass.getConstructor(String.class, String.class,
                    String.class, long.class);
            mEvent = c.newInstance(tag, id, version, timestamp);
            return true;
        } catch (ReflectiveOperationException e) {
            if (Utils.dLogging())
                Utils.dLog("CheckinEventWrapper", "setHeader failed: " + e);
            return false;
        }
    }

    public void setValue(String key, String value) {
        invoke("setValue", new Class<?>[] { String.class, String.class }, key, value);
    }

    public void publish(ContentResolver cr) {
        invoke("publish", new Class<?>[] { ContentResolver.class }, cr);
    }

    private void invoke(String name, Class<?>[] types, Object... args) {
        if (mEvent == null)
            throw new IllegalStateException("setHeader first");
        try {
            Method m = mEvent.getClass().getMethod(name, types);
            m.invoke(mEvent, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name + " failed", e);
        }
    }
}
