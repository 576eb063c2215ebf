package com.motorola.checkin;

import android.content.ContentResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone's check-in event service, which CheckinEventWrapper finds at run time
 * under this name. Each published event is kept in PUBLISHED, where a run reads it back.
 */
public class CheckinEvent {

    public static final List<CheckinEvent> PUBLISHED = Collections.synchronizedList(new ArrayList<>());

    public final String tag;
    public final String id;
    public final String version;
    public final long timestamp;
    public final Map<String, String> values = new LinkedHashMap<>();

    public CheckinEvent(String tag, String id, String version, long timestamp) {
        this.tag = tag;
        this.id = id;
        this.version = version;
        this.timestamp = timestamp;
    }

    public void setValue(String key, String value) {
        values.put(key, value);
    }

    public void publish(ContentResolver cr) {
        PUBLISHED.add(this);
    }
}
