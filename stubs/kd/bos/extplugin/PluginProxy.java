// Stand-in for the host platform's extension points: the implementations of an extension point
// are the ones registered as Java services (java.util.ServiceLoader).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {
    private final Class<T> type;

    private PluginProxy(Class<T> type) {
        this.type = type;
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extensionPoint) {
        return new PluginProxy<>(type);
    }

    /** Calls each registered implementation and returns their results in order. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : ServiceLoader.load(type)) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
