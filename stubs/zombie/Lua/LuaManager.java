// Stand-in for the game engine's type; the real host supplies it at run time.
package zombie.Lua;

import java.util.HashMap;
import java.util.Map;

import se.krka.kahlua.vm.KahluaTable;

/** Holds the Lua platform that creates tables. */
public final class LuaManager {
    public static final Platform platform = new Platform();

    private LuaManager() {
    }

    public static final class Platform {
        /** A new, empty table backed by a map. */
        public KahluaTable newTable() {
            Map<Object, Object> entries = new HashMap<>();
            return new KahluaTable() {
                @Override
                public void rawset(Object key, Object value) {
                    entries.put(key, value);
                }

                @Override
                public Object rawget(Object key) {
                    return entries.get(key);
                }
            };
        }
    }
}
