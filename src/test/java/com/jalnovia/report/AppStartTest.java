package com.jalnovia.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalnovia.report.activity.GuidePageActivity;
import com.jalnovia.report.activity.StartSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstLaunchShowsTheGuide() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.jalnovia.report");
        Activity selector = Robolectric.buildActivity(StartSelectorActivity.class, launch).setup().get();
        Intent next = shadowOf(selector).getNextStartedActivity();
        assertEquals(GuidePageActivity.class.getName(), next.getComponent().getClassName());
        Activity guide = Robolectric.buildActivity(GuidePageActivity.class, next).setup().get();
    }
}
