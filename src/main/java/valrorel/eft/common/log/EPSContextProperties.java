package valrorel.eft.common.log;

import java.util.Deque;
import java.util.LinkedList;
import java.util.HashMap;
import java.util.Map;

/**
 * Properties of the current context (thread). A thread started from this one inherits a copy of
 * its context, so each server instance started by a launcher keeps its own values.
 */
public final class EPSContextProperties {

    private static final InheritableThreadLocal<Map<String, Deque<Object>>> context =
            new InheritableThreadLocal<Map<String, Deque<Object>>>() {
                @Override
                protected Map<String, Deque<Object>> initialValue() {
                    return new HashMap<String, Deque<Object>>();
                }

                @Override
                protected Map<String, Deque<Object>> childValue(final Map<String, Deque<Object>> parent) {
                    final Map<String, Deque<Object>> copy = new HashMap<String, Deque<Object>>();
                    for (final Map.Entry<String, Deque<Object>> entry : parent.entrySet()) {
                        copy.put(entry.getKey(), new LinkedList<Object>(entry.getValue()));
                    }
                    return copy;
                }
            };

    private EPSContextProperties() {}

    /** The value put or pushed last under the key, or null. */
    public static Object get(final String key) {
        final Deque<Object> values = context.get().get(key);
        return values == null ? null : values.peek();
    }

    /** Replaces whatever the key holds with the value. */
    public static void put(final String key, final Object value) {
        final Deque<Object> values = new LinkedList<Object>();
        values.push(value);
        context.get().put(key, values);
    }

    /** Stacks the value on the key; pop brings back the one before. */
    public static void push(final String key, final Object value) {
        Deque<Object> values = context.get().get(key);
        if (values == null) {
            values = new LinkedList<Object>();
            context.get().put(key, values);
        }
        values.push(value);
    }

    /** Removes and returns the value pushed last under the key, or null. */
    public static Object pop(final String key) {
        final Deque<Object> values = context.get().get(key);
        return values == null ? null : values.poll();
    }

    /** Empties the context of the current thread. */
    public static void clear() {
        context.get().clear();
    }
}
