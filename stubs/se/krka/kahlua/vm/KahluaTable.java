// Stand-in for the Lua VM's type; the real host supplies it at run time.
package se.krka.kahlua.vm;

/** A Lua table. */
public interface KahluaTable {
    void rawset(Object key, Object value);

    Object rawget(Object key);
}
