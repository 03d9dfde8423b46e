// Stand-in for the game engine's type; the real host supplies it at run time.
package zombie.scripting;

/** File name rules. */
public final class FileName {
    private FileName() {
    }

    /** Replaces every character other than an ASCII letter, a digit, '-', '_' or '.' with '_'. */
    public static String sanitize(String name) {
        StringBuilder safe = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean allowed = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.';
            safe.append(allowed ? c : '_');
        }
        return safe.toString();
    }
}
