/*
 * Supplies ConfigSettings through an interface. The nested default implementation builds its
 * settings once in its constructor and returns that same object from every getSettings call, while
 * its getId does nothing.
 */
package unnamed;

import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.HashSet;

public interface ConfigProvider {
    ConfigSettings getSettings();

    void getId();

    final class DefaultConfigProvider implements ConfigProvider {
        public final ConfigSettings settings;

        public DefaultConfigProvider() {
            HashSet set = new HashSet();
            ImmutableMapBuilder mapBuilder = ImmutableMapBuilder.create();
            ArrayList list = new ArrayList();
            Bundle2 bundle = SettingsSource.create();
            Object defaults = ConfigSettings.DEFAULT_OPTION;
            ArrayList settings = new ArrayList(set);
            Options options = Options.from(mapBuilder);
            Bundle2 empty = Bundle2.EMPTY;
            ArrayMap map = new ArrayMap();
            // Each key of the source bundle is copied into a new ArrayMap, so the Bundle2 built
            // next wraps a map created here.
            for (String key : bundle.keys()) {
                map.put(key, bundle.get(key));
            }
            Bundle2 bundle2 = new Bundle2(map);
            // The settings list is empty because set receives no entries before being copied. The
            // remaining arguments are fixed: -1, false and null.
            this.settings = new ConfigSettings(settings, options, -1, list, false, bundle2, null);
        }

        @Override
        public final ConfigSettings getSettings() {
            return this.settings;
        }

        @Override
        public final void getId() {
        }
    }
}
