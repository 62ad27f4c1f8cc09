// Stand-in for the GameMaker runner's bridge to extensions: the runner is a whole engine and is not
// rebuilt. It holds the members that BlitworksCloudSave calls, keeps each ds map it made under the
// index it returned, and queues each async event where the example and the tests read them.
package com.yoyogames.runner;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RunnerJNILib {
    /** An async event: its event type and the ds map it was built from. */
    public record AsyncEvent(int type, Map<String, Object> map) {}

    public static Context ms_context;
    /** Each ds map made, under the index that jCreateDsMap returned. */
    public static final List<Map<String, Object>> dsMaps = new ArrayList<>();
    /** Each async event sent, in order. */
    public static final List<AsyncEvent> asyncEvents = new ArrayList<>();

    /** Makes an empty ds map: BlitworksCloudSave passes no first entries and adds each one after. */
    public static synchronized int jCreateDsMap(String[] keys, String[] values, double[] doubles) {
        dsMaps.add(new LinkedHashMap<>());
        return dsMaps.size() - 1;
    }

    public static synchronized void DsMapAddDouble(int map, String key, double value) {
        dsMaps.get(map).put(key, value);
    }

    public static synchronized void DsMapAddString(int map, String key, String value) {
        dsMaps.get(map).put(key, value);
    }

    public static synchronized void CreateAsynEventWithDSMap(int map, int eventType) {
        asyncEvents.add(new AsyncEvent(eventType, dsMaps.get(map)));
    }
}
