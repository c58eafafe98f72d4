package com.dalbenix.mate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void pauseStartsServiceInBackgroundAndResumeStopsIt() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        app.clearStartedServices();
        app.getNextStoppedService();

        controller.pause();
        assertTrue(MainActivity.background);
        assertEquals(MyService.class.getName(), app.getNextStartedService().getComponent().getClassName());

        controller.resume();
        assertFalse(MainActivity.background);
        assertEquals(MyService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertEquals(MyService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }
}
