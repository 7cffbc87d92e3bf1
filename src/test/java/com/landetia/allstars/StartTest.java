/*
 * Resolves the launcher intent from the manifest, builds whatever activity it names, and checks
 * that it is the SDLActivity singleton and a SmasActivity asking for SDL2 then main.
 */
package com.landetia.allstars;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher starts the activity that the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsSmasActivity() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity act = Robolectric.buildActivity(cls, launch).setup().get();
        // mSingleton is protected static in another package, so reflection with setAccessible is
        // needed to read it here.
        Field singleton = SDLActivity.class.getDeclaredField("mSingleton");
        singleton.setAccessible(true);
        assertSame(act, singleton.get(null));
        // The cast fails unless the manifest's launcher class is SmasActivity or a subclass of it.
        assertArrayEquals(new String[] {"SDL2", "main"}, ((SmasActivity) act).getLibraries());
    }
}
