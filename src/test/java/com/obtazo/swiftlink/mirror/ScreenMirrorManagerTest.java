/*
 * Drives the core's screen-mirror singleton through the MirrorService proxy that RemoteCoreManager
 * hands to the UI, then reads the singleton's private fields to see what arrived. Display metrics
 * are applied whatever the permission result, while a media projection is kept only after
 * RESULT_OK.
 */
package com.obtazo.swiftlink.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;

import com.obtazo.stubs.host.Host;
import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.MainActivity;
import com.obtazo.swiftlink.coreprocess.RemoteCoreManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenMirrorManagerTest {

    /**
     * Uses getDeclaredField, so only fields declared on the object's own class are found;
     * setAccessible opens private ones for reading.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    public void theUiGivesTheCoreTheDisplayMetricsAndOnlyAGrantedProjection() throws Exception {
        APShareApplication.getInstance().setShowTour(false);
        APShareApplication.getInstance().setIsLogin(true);
        Host host = new Host();
        host.start(MainActivity.class);
        Object core = host.coreClass(ScreenMirrorManager.class.getName()).getMethod("getInstance").invoke(null);
        RemoteCoreManager.MirrorService mirror = RemoteCoreManager.getInstance().getService(RemoteCoreManager.MirrorService.class);
        Bundle token = new Bundle();
        // The same token bundle goes with both results, so only the result code decides whether a
        // projection is kept.
        token.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());

        mirror.setDisplayMetrics(1080, 1920, 440);
        mirror.onPermissionResult(Activity.RESULT_CANCELED, new Intent().putExtras(token));
        // Width is not checked; the boxed field values compare equal to the int literals through
        // Integer.equals.
        assertEquals(1920, field(core, "mHeight"));
        assertEquals(440, field(core, "mDpi"));
        assertNull(field(core, "mMediaProjection"));

        mirror.onPermissionResult(Activity.RESULT_OK, new Intent().putExtras(token));
        assertNotNull(field(core, "mMediaProjection"));
    }
}
