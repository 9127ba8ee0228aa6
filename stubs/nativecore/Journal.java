/*
 * Stand-in for the native core (lib1cem and its modules), which is not in the repository: the journal of
 * the calls that reach it. Each shadow in this package writes one line here for each native method called.
 */
package nativecore;

import java.util.ArrayList;
import java.util.List;

public final class Journal {
    private static final List<String> calls = new ArrayList<>();

    private Journal() {
    }

    public static synchronized void record(String method, Object... args) {
        StringBuilder line = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0)
                line.append(", ");
            Object arg = args[i];
            if (arg != null && arg.getClass().isArray())
                line.append(arg.getClass().getComponentType().getSimpleName()).append('[')
                        .append(java.lang.reflect.Array.getLength(arg)).append(']');
            else
                line.append(arg);
        }
        calls.add(line.append(')').toString());
    }

    public static synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    public static synchronized void clear() {
        calls.clear();
    }
}
