/*
 * Stand-in for the native core: how it reaches the project's view classes, by class and method
 * name as JNI does, including the package-private ones.
 */
package nativecore;

import com.e1c.mobile.IView;

import java.lang.reflect.Method;

final class Views {
    private Views() {
    }

    static IView create(String className, long nativeObject) {
        try {
            Method create = Class.forName(className).getMethod("create", long.class);
            create.setAccessible(true);
            return (IView) create.invoke(null, nativeObject);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void call(Object view, String name, Object... args) {
        for (Method method : view.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    method.invoke(view, args);
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }
}
