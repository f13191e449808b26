/*
 * Map built on HashMapBase that serves its entry, key and value views from one shared
 * CollectionsHolder, created lazily, and whose bulk insert grows storage once before copying
 * entries in.
 */
package unnamed;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public final class HashMapCompat<K, V> extends HashMapBase<K, V> implements Map<K, V> {

    public HashMapCompat() {
        super();
    }

    public HashMapCompat(int capacity) {
        super(capacity);
    }

    /**
     * Created by whichever view is requested first and then reused, so each view object is built
     * once and later calls return that same instance.
     */
    public CollectionsHolder adapter;

    @Override
    public final Set<Map.Entry<K, V>> entrySet() {
        if (adapter == null) {
            adapter = new CollectionsHolder(this);
        }
        MapViews views = adapter;
        if (views.entrySet == null) {
            views.entrySet = views.new EntrySetView();
        }
        return views.entrySet;
    }

    @Override
    public final Set<K> keySet() {
        if (adapter == null) {
            adapter = new CollectionsHolder(this);
        }
        MapViews views = adapter;
        if (views.keySet == null) {
            views.keySet = views.new KeySetView();
        }
        return views.keySet;
    }

    @Override
    public final void putAll(Map<? extends K, ? extends V> other) {
        // Reserving room for the sum of both sizes avoids repeated growth inside the loop; for
        // example, adding 3 entries to a map of 5 reserves 8. Duplicate keys only leave some of
        // that room unused.
        int capacity = other.size() + this.size;
        ensureCapacity(capacity);

        for (Map.Entry<? extends K, ? extends V> entry : other.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public final Collection<V> values() {
        if (adapter == null) {
            adapter = new CollectionsHolder(this);
        }
        MapViews views = adapter;
        if (views.values == null) {
            views.values = views.new ValuesView();
        }
        return views.values;
    }
}
