/*
 * Covers what the app and SplashActivity do before and around joining: the join screen and its
 * checks, the terms dialog and the age gate. It also covers the update bar, the more-apps dialog,
 * the blocked-user dialog, the rate dialog and logout on back, the network notice, the reminder
 * alarm and event tracking. Each test saves Backendless rows or prefs, starts a splash and clicks
 * views. It then checks views, dialogs, toasts, started intents and the service field. The helpers
 * at the end open dialogs, pick a birthday, switch mobile and Wi-Fi state together and build
 * MoreApp rows; text(Activity, int) is also imported by ConnectionJobsTest.
 */
package com.raldenex.randomchatvideo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.backendless.BackendlessServer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quickblox.core.StandInServer;
import com.raldenex.randomchatvideo.object.AppInfo;
import com.raldenex.randomchatvideo.object.MoreApp;
import com.raldenex.randomchatvideo.object.ReportUser;
import com.raldenex.randomchatvideo.object.XUser;
import com.raldenex.randomchatvideo.service.AppNotification;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-3, 5-10 and 23 of ../shared/JOBS.md: the splash screen and the background jobs. */
public class SplashJobsTest extends AppTestCase {

    /**
     * A MoreApp with this package is left out of the list, and the rate button opens the store
     * page for it.
     */
    private static final String OWN_PACKAGE = "com.raldenex.randomchatvideo";

    @Test
    public void startUpShowsJoinScreenAndJoinUncheckedOnlyToasts() {
        // Start-up of the application alone has already created the tracker and initialised the
        // image loader.
        assertNotNull(app().getTracker());
        assertTrue(ImageLoader.getInstance().isInited());
        SplashActivity splash = startSplash();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ll_join).getVisibility());
        assertFalse(((CheckBox) splash.findViewById(R.id.ck_term)).isChecked());
        assertEquals("JOIN CHAT", text(splash, R.id.bt_joinchat));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.rl_more_app).getVisibility());

        // A valid age is set so that the join click skips the date picker and reaches the terms
        // check; with the terms unchecked it must only show a toast.
        prefs().setValidAge(true);
        splash.findViewById(R.id.bt_joinchat).performClick();
        host();
        assertEquals("You must accept the Term of Service", ShadowToast.getTextOfLatestToast());
        // No service was started and no activity was opened.
        assertNull(service);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void termsDialogShowsPolicyAndItsButtonsSetTheCheckbox() throws Exception {
        SplashActivity splash = startSplash();
        CheckBox term = (CheckBox) splash.findViewById(R.id.ck_term);
        String policy;
        try (InputStream in = app().getAssets().open("policy.txt")) {
            // The \A delimiter makes next() return the whole asset as one token.
            policy = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        Dialog dialog = openTerms(splash);
        // Both texts are trimmed, so leading and trailing whitespace does not count.
        assertEquals(policy.trim(), ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString().trim());
        dialog.findViewById(R.id.bt_accept).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(term.isChecked());

        // Cancel unchecks the box again, even after an earlier accept.
        openTerms(splash).findViewById(R.id.bt_cancel).performClick();
        idle();
        assertFalse(term.isChecked());
    }

    @Test
    public void ageGateRefusesUnder18AndStoresAnAdult() {
        SplashActivity splash = startSplash();
        ((CheckBox) splash.findViewById(R.id.ck_term)).setChecked(true);
        // adult is exactly 18 years before today; dayShort is one day later, so that person turns
        // 18 tomorrow.
        Calendar adult = Calendar.getInstance();
        adult.add(Calendar.YEAR, -18);
        Calendar dayShort = (Calendar) adult.clone();
        dayShort.add(Calendar.DAY_OF_MONTH, 1);

        // The under-age date brings up a refusal dialog, leaves isValidAge false and starts no
        // service. The exact 18th birthday is then accepted: it starts the service and opens
        // MainActivity.
        pickBirthday(splash, dayShort);
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) refusal.findViewById(android.R.id.message)).getText().toString()
                .contains("not eligible to use Random Chat due to an age restriction"));
        assertFalse(prefs().isValidAge());
        assertNull(service);

        pickBirthday(splash, adult);
        assertTrue(prefs().isValidAge());
        assertNotNull(service);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateCheckShowsUpdateBarOnlyForANewerVersion() {
        SplashActivity splash = startSplash();
        assertEquals(View.GONE, splash.findViewById(R.id.ll_update).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.rl_more_app).getVisibility());

        // Version code 1 leaves the bar hidden and the more-apps row shown; version code 2 shows
        // the bar in place of that row.
        AppInfo info = new AppInfo();
        info.setVersionCode(1);
        info.setPakageName("com.example.newer");
        save(info);
        splash = startSplash();
        assertEquals(View.GONE, splash.findViewById(R.id.ll_update).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.rl_more_app).getVisibility());

        info.setVersionCode(2);
        save(info);
        splash = startSplash();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ll_update).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.rl_more_app).getVisibility());
        // The bar opens the store page of the row's package. With checkActivities on, no store
        // resolves, and the click must then start nothing.
        splash.findViewById(R.id.ll_update).performClick();
        assertEquals("market://details?id=com.example.newer",
                shadowOf(splash).getNextStartedActivity().getDataString());
        shadowOf(app()).checkActivities(true);
        splash.findViewById(R.id.ll_update).performClick();
        assertNull("no store installed, yet a store opened", shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void moreAppsListsOtherAppsCachesThemAndFallsBackOnAFault() {
        SplashActivity splash = startSplash();
        // With no MoreApp rows the dialog shows the No apps! text.
        assertEquals("No apps!", text(openMoreApps(splash), R.id.tv_info));

        save(moreApp("Own", OWN_PACKAGE));
        save(moreApp("Other", "com.example.other"));
        Dialog dialog = openMoreApps(splash);
        ListView list = (ListView) dialog.findViewById(R.id.lv_app);
        // The row with the app's own package is left out, so one entry remains and the info view
        // is hidden.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_info).getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Other", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        row.findViewById(R.id.bt_download).performClick();
        assertEquals("market://details?id=com.example.other",
                shadowOf(splash).getNextStartedActivity().getDataString());
        shadowOf(app()).checkActivities(true);
        row.findViewById(R.id.bt_download).performClick();
        assertNull("no store installed, yet a store opened", shadowOf(splash).getNextStartedActivity());
        // The filtered list of one app is also kept in prefs.
        assertEquals(1, prefs().getMoreApps().size());

        // With a row that has a null package saved, the list falls back to the one cached in
        // prefs. After that cache is emptied, only the Load apps error! text is left.
        save(moreApp("Broken", null));
        list = (ListView) openMoreApps(splash).findViewById(R.id.lv_app);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("com.example.other", ((MoreApp) list.getAdapter().getItem(0)).getAppPackage());

        prefs().setMoreApps(new ArrayList<MoreApp>());
        assertEquals("Load apps error!", text(openMoreApps(splash), R.id.tv_info));
    }

    @Test
    public void blockedUserSeesTheBlockedDialogWhoseButtonExits() {
        // A stored current user with 11 reports against its userId gets the blocked dialog as soon
        // as the splash starts.
        XUser user = new XUser();
        user.setUserId("user-1");
        prefs().setCurrentUser(user);
        ReportUser report = new ReportUser();
        report.setViolatorUserID("user-1");
        report.setNum(11);
        save(report);
        SplashActivity splash = startSplash();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.bt_exit));
        dialog.findViewById(R.id.bt_exit).performClick();
        host();
        assertTrue(splash.isFinishing());
        // Exit finishes the splash and logs out, and it leaves the report count at 11.
        assertTrue(prefs().isLogout());
        assertEquals(11, rows(ReportUser.class).get(0).getNum());

        // After the report row is aged by 25 hours, a new splash is no longer blocked, and the
        // count is reset to 0.
        BackendlessServer.age(ReportUser.class, 25L * 60 * 60 * 1000);
        splash = startSplash();
        assertFalse(splash.isFinishing());
        assertEquals(0, rows(ReportUser.class).get(0).getNum());
    }

    /** Back on new splashes until the rate dialog shows; returns that splash. */
    private SplashActivity backUntilRateDialog() {
        // The dialog shows on some back presses only, so up to 300 fresh splashes are tried; the
        // first one showing a dialog with bt_rate is returned.
        for (int attempt = 0; attempt < 300; attempt++) {
            SplashActivity splash = startSplash();
            splash.onBackPressed();
            idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && latest.findViewById(R.id.bt_rate) != null) {
                return splash;
            }
        }
        throw new AssertionError("no rate dialog in 300 back presses");
    }

    @Test
    public void backShowsTheRateDialogOneTimeInTen() {
        SplashActivity splash = backUntilRateDialog();
        // The splash is not finishing while the rate dialog shows.
        assertFalse(splash.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_rate).performClick();
        idle();
        assertEquals("market://details?id=" + OWN_PACKAGE,
                shadowOf(splash).getNextStartedActivity().getDataString());
        assertTrue(prefs().isRated());
        assertTrue(splash.isFinishing());
        // Once rated, 40 back presses in a row must each finish the splash at once, without the
        // dialog.
        for (int attempt = 0; attempt < 40; attempt++) {
            splash = startSplash();
            splash.onBackPressed();
            assertTrue("rated, yet asked again", splash.isFinishing());
        }

        prefs().setRated(false);
        // With no store resolvable, rating must still finish the splash.
        shadowOf(app()).checkActivities(true);
        splash = backUntilRateDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_rate).performClick();
        idle();
        assertTrue("no store installed: rating did not close", splash.isFinishing());
    }

    @Test
    public void backExitsLoggingOutAndStoppingTheService() {
        prefs().setRated(true);
        SplashActivity splash = startSplash();
        join(splash);
        XUser user = prefs().getCurrentUser();
        assertNotNull(service);
        // After the join the service is running and the user is chat-connected on the built-in
        // server; back must stop both, log out and finish.
        assertTrue(StandInServer.isChatConnected(BUILT_IN_APP_ID, user.getQbUserId()));

        splash.onBackPressed();
        host();
        assertNull(service);
        assertFalse(StandInServer.isChatConnected(BUILT_IN_APP_ID, user.getQbUserId()));
        assertTrue(prefs().isLogout());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void networkNoticeShowsWhenTheConnectionIsLostAndHidesWhenBack() {
        SplashActivity splash = startSplash();
        // Losing the network shows the notice with a Wi-Fi settings action, and 2 s after the
        // network returns the notice is hidden; this is checked on the splash and then again on
        // MainActivity.
        setConnected(false);
        assertNoInternetNotice(splash);
        setConnected(true);
        idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, splash.findViewById(R.id.ll_notice).getVisibility());

        join(splash);
        MainActivity main = openMain(splash);
        setConnected(false);
        assertNoInternetNotice(main);
        setConnected(true);
        idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, main.findViewById(R.id.ll_notice).getVisibility());
    }

    @Test
    public void reminderAlarmShowsTheNotificationAndIsScheduledAgainAfterBoot() {
        // before and after bracket the moment of scheduling, so the first trigger must lie 48 h
        // after some point in that window.
        long before = System.currentTimeMillis();
        startSplash();
        long after = System.currentTimeMillis();
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // 48 h in milliseconds: 48 * 60 * 60 * 1000 = 172,800,000.
        long interval = 48L * 60 * 60 * 1000;
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(interval, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() >= before + interval && alarm.getTriggerAtMs() <= after + interval);
        assertEquals(AppNotification.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Firing the alarm runs AppNotification, which must post exactly one notification whose
        // tap opens SplashActivity.
        shadowOf(alarms).fireAlarm(alarm);
        idle();
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Someone want to chat with you!", shadowOf(shown.get(0)).getContentText().toString());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // The alarm is cancelled and BOOT_COMPLETED is sent, which must schedule it again with the
        // same 48 h interval.
        alarms.cancel(alarm.operation);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(interval, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void connectingTracksTheServerEvent() {
        join(startSplash());
        boolean tracked = false;
        for (Map<String, String> hit : app().getTracker().getHits()) {
            // At least one hit must have the Server event category (&ec) and BUILT_IN_APP_ID as
            // its label (&el).
            tracked |= "Server".equals(hit.get("&ec")) && BUILT_IN_APP_ID.equals(hit.get("&el"));
        }
        assertTrue(tracked);
    }

    // ---------------------------------------------------------------------------------------

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Also clicks the action and checks that it opened the Wi-Fi settings screen, which takes that
     * intent off the queue.
     */
    private static void assertNoInternetNotice(Activity activity) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_notice).getVisibility());
        assertEquals("No Internet Connection!", text(activity, R.id.tv_notice));
        assertEquals("WIFI SETTING", text(activity, R.id.tv_action));
        activity.findViewById(R.id.tv_action).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    private static Dialog openTerms(SplashActivity splash) {
        splash.findViewById(R.id.tv_term).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog openMoreApps(SplashActivity splash) {
        splash.findViewById(R.id.tv_more_app).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private void pickBirthday(SplashActivity splash, Calendar day) {
        splash.findViewById(R.id.bt_joinchat).performClick();
        // The join click opens a DatePickerDialog only while the age is not yet valid; the cast
        // fails otherwise.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host();
    }

    private void setConnected(boolean connected) {
        ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
        // valueOf(state.name()) works because CONNECTED and DISCONNECTED exist in both enums.
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // Mobile and Wi-Fi both get the same state so no network stays up; the connectivity
        // broadcast then makes the screens react to it.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state));
        }
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /**
     * appPackage may be null, as the Broken row above needs.
     */
    private static MoreApp moreApp(String name, String appPackage) {
        MoreApp app = new MoreApp();
        app.setAppName(name);
        app.setAppPackage(appPackage);
        return app;
    }
}
