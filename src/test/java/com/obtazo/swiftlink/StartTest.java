/*
 * Robolectric test of the first launch. MainActivity finishes at once and TourActivity comes next.
 * The application singleton in the core process reports that it is not the UI process, while the
 * test's own singleton reports that it is.
 */
package com.obtazo.swiftlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obtazo.stubs.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstRunShowsTheTourWithTheCoreProcessRunning() throws Exception {
        Host host = new Host();
        MainActivity main = host.start(MainActivity.class).get();
        assertTrue(main.isFinishing());

        Activity tour = host.launchNextActivity();
        assertEquals(TourActivity.class, tour.getClass());
        assertFalse(tour.isFinishing());
        // The core process has its own copy of the app, which knows it is not the UI process.
        Object coreApp = host.coreClass(APShareApplication.class.getName()).getMethod("getInstance").invoke(null);
        assertFalse((Boolean) coreApp.getClass().getMethod("isInUIProcess").invoke(coreApp));
        assertTrue(APShareApplication.getInstance().isInUIProcess());
    }
}
