/*
 * Looks up, once at class load, the hidden Activity fields and ActivityThread methods that
 * LifecycleCheckCallbacks uses to stop an activity being recreated. It also makes a main-looper
 * handler for posting that stop. Each lookup turns any failure into null.
 */
package recreation;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/** The platform's hidden members that relaunch an activity; each is null where the platform lacks it. */
public final class ActivityRecreator {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Field mainThreadField = field("mMainThread");
    public static final Field tokenField = field("mToken");
    /**
     * The stop method comes in two shapes, with a reason string and without.
     * LifecycleCheckCallbacks tries this one first and falls back to the compat one when it is
     * null.
     */
    public static final Method performStopMethod = method("performStopActivity", IBinder.class, boolean.class, String.class);
    public static final Method performStopCompatMethod = method("performStopActivity", IBinder.class, boolean.class);
    public static final Method relaunchMethod = method("requestRelaunchActivity", IBinder.class, List.class, List.class,
            int.class, boolean.class, Configuration.class, Configuration.class, boolean.class, boolean.class);

    private ActivityRecreator() {
    }

    private static Field field(String name) {
        try {
            Field field = Activity.class.getDeclaredField(name);
            // setAccessible lets reflection read the private field.
            field.setAccessible(true);
            return field;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method method(String name, Class<?>... types) {
        try {
            // ActivityThread is found by name, so the class needs no compile-time link to it.
            Method method = Class.forName("android.app.ActivityThread").getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method;
        } catch (Throwable t) {
            return null;
        }
    }
}
