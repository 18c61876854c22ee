/*
 * Robolectric tests for banner and interstitial ads on the splash and main screens, and for two
 * dialog fragments checked button by button. Interstitials go through ReadyInterstitial, so every
 * show the app asks for adds to a static counter that noShowsYet zeroes before each test. openMain
 * follows the app's own path: join on the splash, optionally save a connected partner as the
 * current chat, send the splash to the background, then build MainActivity from the intent the
 * splash fired and let host() run the service. Timer tests move the main looper's clock with
 * idleFor instead of waiting.
 */
package com.raldenex.randomchatvideo;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.quickblox.core.StandInServer;
import com.raldenex.randomchatvideo.fragment.DeleteMessageDialogFragment;
import com.raldenex.randomchatvideo.fragment.FindingMenuDialogFragment;
import com.raldenex.randomchatvideo.object.TargetChat;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 22 (ads) and job 25 (the dialogs no screen opens yet). */
@Config(shadows = AdsAndDialogsTest.ReadyInterstitial.class,
        instrumentedPackages = "com.google.android.gms.ads")
public class AdsAndDialogsTest extends AppTestCase {

    /** The stand-in ad network with an interstitial ready to show; counts the shows. */
    @Implements(InterstitialAd.class)
    public static class ReadyInterstitial {
        /**
         * Static because Robolectric creates the shadow instances itself. The count therefore
         * covers every InterstitialAd in a test.
         */
        static int shows;

        @Implementation
        protected boolean isLoaded() {
            // Always reporting loaded makes every show the app attempts reach show(). A count of
            // zero therefore means the app never asked.
            return true;
        }

        @Implementation
        protected void show() {
            shows++;
        }
    }

    /**
     * Records listener callbacks in the order they fire. JUnit makes a new test instance per test
     * method, so each test starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void noShowsYet() {
        ReadyInterstitial.shows = 0;
    }

    private static ActivityController<SplashActivity> splash() {
        // setup() runs the splash through create, start and resume, so it is fully on screen.
        return Robolectric.buildActivity(SplashActivity.class).setup();
    }

    /**
     * Joins and opens the main screen (the splash goes to the background), in a chat with a
     * connected partner when asked.
     */
    private ActivityController<MainActivity> openMain(ActivityController<SplashActivity> splash,
            boolean inChat) {
        join(splash.get());
        if (inChat) {
            // Registers a second user on the built-in server so the partner has a real id. The
            // chat target is saved before MainActivity opens, so MainActivity opens straight into
            // that chat.
            StandInServer.Peer partner = StandInServer.connectPeer(BUILT_IN_APP_ID, "partner", "pw");
            prefs().setCurrentTargetChat(new TargetChat(String.valueOf(partner.getId()), "partnerP"));
        }
        // The splash is paused and stopped before MainActivity starts, matching the order in which
        // it leaves the screen. It is not destroyed.
        splash.pause().stop();
        // getNextStartedActivity consumes the intent the splash started, so extras the splash
        // added reach MainActivity.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash.get()).getNextStartedActivity()).setup();
        // Lets any service start or stop the new screen asked for finish before the test
        // continues.
        host();
        return main;
    }

    @Test
    public void bannersRetryThreeTimesThenWaitForResume() {
        ActivityController<SplashActivity> splash = splash();
        // Ten seconds of looper time allow the first load plus three retries, after which the
        // banner waits, so the count is 4.
        idleFor(Duration.ofSeconds(10));
        AdView banner = splash.get().findViewById(R.id.adView);
        assertEquals(4, banner.getLoadCount());
        // One pause and resume starts a full new round of one load and three retries, raising the
        // count from 4 to 8.
        splash.pause().resume();
        idle();
        assertEquals(8, banner.getLoadCount());

        // The main screen's banner is a separate AdView, so its count starts from zero and follows
        // the same 4-then-8 pattern.
        ActivityController<MainActivity> main = openMain(splash, false);
        idleFor(Duration.ofSeconds(10));
        banner = main.get().findViewById(R.id.adView);
        assertEquals(4, banner.getLoadCount());
        main.pause().resume();
        idle();
        assertEquals(8, banner.getLoadCount());
    }

    @Test
    public void splashTimerShowsAnInterstitialAfter30Seconds() {
        startSplash();
        // The checks at 29 seconds and at 31 seconds bracket the 30-second timer, so a show that
        // comes early or never comes fails.
        idleFor(Duration.ofSeconds(29));
        assertEquals(0, ReadyInterstitial.shows);
        idleFor(Duration.ofSeconds(2));
        assertEquals(1, ReadyInterstitial.shows);
    }

    @Test
    public void mainIdleTimerShowsAnInterstitialAfterFiveMinutes() {
        openMain(splash(), false);
        // The checks at 4:58 and 5:01 bracket the five-minute idle timer.
        idleFor(Duration.ofMinutes(5).minusSeconds(2));
        assertEquals(0, ReadyInterstitial.shows);
        idleFor(Duration.ofSeconds(3));
        assertEquals(1, ReadyInterstitial.shows);
    }

    @Test
    public void noInterstitialShowsDuringAChat() {
        // Six minutes would pass the five-minute idle timer, so zero shows means the timer is held
        // off while a chat is current.
        openMain(splash(), true);
        idleFor(Duration.ofMinutes(6));
        assertEquals(0, ReadyInterstitial.shows);
    }

    @Test
    public void chatsFacebookBannerLoadsAndIsDestroyedWithTheFragment() {
        ActivityController<MainActivity> main = openMain(splash(), true);
        // The Facebook banner is the container's first child and has loaded once by the time the
        // screen opens.
        ViewGroup container = main.get().findViewById(R.id.adViewContainer);
        com.facebook.ads.AdView first = (com.facebook.ads.AdView) container.getChildAt(0);
        assertEquals(1, first.getLoadCount());

        // After the video-call tap, the zoom-out tap and the back press, the container holds a
        // different banner instance, which must also load exactly once.
        main.get().findViewById(R.id.ib_video_call).performClick();
        main.get().findViewById(R.id.ib_zoom_out).performClick();
        idle();
        main.get().onBackPressed();
        idle();
        container = main.get().findViewById(R.id.adViewContainer);
        com.facebook.ads.AdView second = (com.facebook.ads.AdView) container.getChildAt(0);
        assertEquals(1, second.getLoadCount());

        // Destroying the activity must destroy both banners, including the first one, so neither
        // outlives the screen.
        main.pause().stop().destroy();
        assertTrue(first.isDestroyed());
        assertTrue(second.isDestroyed());
    }

    /** Shows the dialog on a screen of the app, as a caller would. */
    private void show(DialogFragment dialog) {
        // Every call builds a new splash, so each dialog gets its own activity and fragment
        // manager.
        dialog.show(startSplash().getSupportFragmentManager(), "dialog");
        idle();
    }

    private void clickAndClose(DialogFragment fragment, int buttonId) {
        // The latest dialog is the one show() has just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        idle();
        // Both checks are needed: the dialog window must be closed, and the fragment must be
        // removed from its manager rather than only hidden.
        assertFalse(dialog.isShowing());
        assertFalse(fragment.isAdded());
    }

    @Test
    public void findingMenuButtonsCallTheirListenerAndClose() {
        int[] buttons = {R.id.bt_find_all, R.id.bt_same_interest, R.id.bt_find_male,
                R.id.bt_find_female, R.id.bt_find_video};
        // A new fragment is made per button because each click closes its dialog.
        for (int button : buttons) {
            FindingMenuDialogFragment menu = new FindingMenuDialogFragment();
            menu.setListener(new FindingMenuDialogFragment.OnMenuItemListener() {
                public void onFindAll() { heard.add("all"); }
                public void onSameInterest() { heard.add("interest"); }
                public void onFindMale() { heard.add("male"); }
                public void onFindFemale() { heard.add("female"); }
                public void onFindVideo() { heard.add("video"); }
            });
            show(menu);
            clickAndClose(menu, button);
        }
        // The order shows that each button reached its own callback exactly once.
        assertEquals(List.of("all", "interest", "male", "female", "video"), heard);

        // A menu that never got a listener must still close on a tap without throwing.
        FindingMenuDialogFragment bare = new FindingMenuDialogFragment();
        show(bare);
        clickAndClose(bare, R.id.bt_find_all);
    }

    @Test
    public void deleteMessageOkConfirmsAndCancelOnlyCloses() {
        // Cancel runs first and must leave the list empty. After OK the list holds exactly one
        // entry.
        for (int button : new int[]{R.id.bt_cancel, R.id.bt_ok}) {
            DeleteMessageDialogFragment confirm = new DeleteMessageDialogFragment();
            confirm.setListener(() -> heard.add("confirm"));
            show(confirm);
            clickAndClose(confirm, button);
            assertEquals(button == R.id.bt_ok ? 1 : 0, heard.size());
        }
    }
}
