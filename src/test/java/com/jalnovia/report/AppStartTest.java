/*
 * Drives the app's first screens under Robolectric, from the launcher activity through the guide,
 * its consent dialog and the splash to Home. launch() builds StartSelectorActivity with the
 * package's launcher intent and returns the intent it started, and each test then builds that
 * activity itself. A flag saved before launch() decides the route: with the guided flag from
 * PreferenceUtil set, the selector leads to the splash, and without it to the guide. The consent
 * flag is read through MySharedpreferences, and Home's current tab is found as the one fragment
 * that is not hidden.
 */
package com.jalnovia.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.baidu.mapapi.SDKInitializer;
import com.jalnovia.report.activity.GuidePageActivity;
import com.jalnovia.report.activity.HomeActivity;
import com.jalnovia.report.activity.StartActivity;
import com.jalnovia.report.activity.StartSelectorActivity;
import com.jalnovia.report.fragment.CommonQuestionFragment;
import com.jalnovia.report.fragment.IHaveToReportFragment;
import com.jalnovia.report.fragment.MyCenterFragment;
import com.jalnovia.report.fragment.NearByPoliceStationFragment;
import com.jalnovia.report.util.MySharedpreferences;
import com.jalnovia.report.util.PreferenceUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The start: launcher, guide and privacy dialog, splash, and Home with its four tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Starts the launcher activity, as the phone's launcher does, and follows where it leads. */
    private static Intent launch() {
        // The launcher intent is passed in, so the selector sees the action and categories that
        // the home screen would send.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.jalnovia.report");
        Activity selector = Robolectric.buildActivity(StartSelectorActivity.class, launch).setup().get();
        // The selector finishes itself at once: it only routes to the next screen and stays out of
        // the back stack.
        assertTrue(selector.isFinishing());
        // This returns the first intent the selector started, or null if it started none, in which
        // case callers fail on getComponent.
        return shadowOf(selector).getNextStartedActivity();
    }

    /**
     * A depth-first search that returns the first view with this id that also has a click
     * listener, or null. Plain findViewById would return the first view with the id even if
     * nothing listens to it.
     */
    private static View clickable(View root, int id) {
        if (root.getId() == id && root.hasOnClickListeners()) {
            return root;
        }
        // The instanceof check sits in the loop condition, so a leaf view ends the loop before any
        // cast is tried.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = clickable(((ViewGroup) root).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void firstLaunchAsksForConsentThenTheGuideLeadsHome() {
        Intent next = launch();
        assertEquals(GuidePageActivity.class.getName(), next.getComponent().getClassName());
        Activity guide = Robolectric.buildActivity(GuidePageActivity.class, next).setup().get();
        // getLatestDialog returns the last dialog shown in this test, so the consent dialog must
        // have been shown during the guide's setup.
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());

        // Agreeing with the policy box unticked: the test expects a prompt toast, the dialog still
        // open and the agreement flag still false.
        consent.findViewById(R.id.tv_update).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请勾选"));
        assertTrue(consent.isShowing());
        assertFalse(MySharedpreferences.getBoolean("isAgreeAgreement"));

        ((CheckBox) consent.findViewById(R.id.acb_policy)).setChecked(true);
        // With the box ticked, the same button closes the dialog and stores the agreement.
        consent.findViewById(R.id.tv_update).performClick();
        assertFalse(consent.isShowing());
        assertTrue(MySharedpreferences.getBoolean("isAgreeAgreement"));
        // the third-party setup ran
        assertNotNull(SDKInitializer.getContext());
        assertTrue(ImageLoader.getInstance().isInited());

        ViewPager pager = guide.findViewById(R.id.viewPager_guide_page);
        // Moves to the third page. The idle then runs the posted layout work, so that page's views
        // exist before clickable searches for the start button.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        clickable(pager, R.id.iv_start).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        // The guided flag is saved on this path, and laterLaunchShowsTheSplashThenHome shows that
        // this flag sends the next launch to the splash.
        assertTrue(PreferenceUtil.getIsGuided(guide));
        assertTrue(guide.isFinishing());
    }

    @Test
    @SuppressWarnings("removal")
    public void disagreeingEndsTheApp() {
        Activity guide = Robolectric.buildActivity(GuidePageActivity.class, launch()).setup().get();
        SecurityManager previous = System.getSecurityManager();
        // System.exit would end the test run: the exit is caught on its way out instead
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // The status code is put into the message, so the catch below can check that the
                // app exits with 0.
                throw new SecurityException("exit " + status);
            }

            // This override does nothing, so no other permission check is refused, including the
            // reset in the finally block.
            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_disagree).performClick();
            // This is reached only if the click returned normally, meaning System.exit was never
            // called.
            throw new AssertionError("the app went on");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Restores the earlier manager, so a failure here cannot leave later tests unable to
            // exit.
            System.setSecurityManager(previous);
        }
        // Disagreeing must not store any agreement.
        assertFalse(MySharedpreferences.getBoolean("isAgreeAgreement"));
    }

    @Test
    public void laterLaunchShowsTheSplashThenHome() {
        // Saved before launch() because the selector reads it while it starts.
        PreferenceUtil.saveIsGuided(RuntimeEnvironment.getApplication(), true);
        Intent next = launch();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        // Advances the main looper's clock by 1.1 s. The splash's move to Home must be scheduled
        // within that time, or no started activity will exist yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the first fragment in the manager's order that is not hidden, or null if every
     * fragment is hidden. This depends on Home hiding the tabs that are not current rather than
     * removing them.
     */
    private static Fragment shown(FragmentActivity home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                return fragment;
            }
        }
        return null;
    }

    @Test
    public void homeSwitchesItsFourTabsAndBackTwiceLeaves() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(shown(home) instanceof IHaveToReportFragment);
        // tabs and fragments are parallel arrays: clicking tabs[i] must show fragments[i]. Ending
        // on ll_home goes back to the starting tab, which checks a switch to a fragment that was
        // already added.
        int[] tabs = {R.id.ll_nearby_police_station, R.id.ll_common_questions, R.id.ll_my_center, R.id.ll_home};
        Class<?>[] fragments = {NearByPoliceStationFragment.class, CommonQuestionFragment.class, MyCenterFragment.class,
                IHaveToReportFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            home.findViewById(tabs[i]).performClick();
            // Runs the fragment transaction the click committed, so shown() sees the new state.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(fragments[i].isInstance(shown(home)));
            // isShown also requires every ancestor to be visible, so this catches a fragment that
            // is not hidden but sits in a hidden container.
            assertTrue(shown(home).getView().isShown());
        }

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only shows the tip. The second press comes without any clock
        // advance, so it falls inside Home's window and finishes the activity.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(home.getString(R.string.back_exit_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(home.isFinishing());
    }
}
