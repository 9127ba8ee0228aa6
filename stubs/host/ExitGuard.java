/*
 * Stand-in for the app's own process. On Android, System.exit from the app ends only the app's
 * process; here the app shares the JVM with Robolectric, so an exit asked for by the app's code
 * (com.e1c.mobile) is refused with a SecurityException instead. Every other exit goes through.
 * Installed with -Djava.security.manager=host.ExitGuard.
 */
package host;

import java.security.Permission;

public class ExitGuard extends SecurityManager {
    @Override
    public void checkExit(int status) {
        boolean fromApp = StackWalker.getInstance().walk(frames -> frames.anyMatch(
                frame -> frame.getClassName().startsWith("com.e1c.mobile.")));
        if (fromApp)
            throw new SecurityException("System.exit(" + status + ") from the app");
    }

    @Override
    public void checkPermission(Permission permission) {
    }

    @Override
    public void checkPermission(Permission permission, Object context) {
    }
}
