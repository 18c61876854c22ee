/*
 * Drives SplashActivity through the join step against StandInServer and checks which chat server
 * the current user ends up connected to. Each test first saves ServerInfo rows or sets
 * reachability and session limits on the server, then starts a splash and joins. It then reads the
 * notice text, the RETRY action and the next started activity. retry clicks the notice bar's
 * action and calls host() so the new attempt has finished before anything is asserted.
 * assertConnected reads the current user from prefs, checks both its server id and its live chat
 * connection, and returns its QuickBlox id so that a later run can be compared with it.
 */
package com.raldenex.randomchatvideo;

import android.view.View;

import com.quickblox.core.StandInServer;
import com.raldenex.randomchatvideo.object.ReportServer;
import com.raldenex.randomchatvideo.object.ServerInfo;
import com.raldenex.randomchatvideo.object.XUser;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.raldenex.randomchatvideo.SplashJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4 of ../shared/JOBS.md: joining connects ChatService to a chat server. */
public class ConnectionJobsTest extends AppTestCase {

    /**
     * Notice text expected after each failed connect attempt; the maintenance text replaces it
     * only once no server is left to try.
     */
    private static final String CANT_CONNECT = "Can't connect to server. Please try again!";

    @Test
    public void firstRunSignsUpSecondRunSignsInAndMainOpens() {
        // Rated is set first so that the back press below finishes the splash at once instead of
        // sometimes showing the rate dialog.
        prefs().setRated(true);
        SplashActivity splash = startSplash();
        join(splash);
        assertEquals("Connecting to server...", text(splash, R.id.tv_notice));
        assertMainOpened(splash);
        // The first run signs a new account up; its id must match the server's record for this
        // device id and must come back unchanged on the second run.
        int userId = assertConnected(BUILT_IN_APP_ID);
        assertEquals(Integer.valueOf(userId),
                StandInServer.findUserId(BUILT_IN_APP_ID, prefs().getDeviceId()));
        // The assertion fails unless connectPeer throws IllegalStateException for this device id
        // with that fixed password.
        assertThrows("the account opens with a password shared by every install", IllegalStateException.class,
                () -> StandInServer.connectPeer(BUILT_IN_APP_ID, prefs().getDeviceId(), "abcd123456"));

        // Back and host() end the first run; the next splash joins again with the same device id
        // and so must sign in to the same account rather than sign up a new one.
        splash.onBackPressed();
        host();
        splash = startSplash();
        join(splash);
        assertMainOpened(splash);
        assertEquals(userId, assertConnected(BUILT_IN_APP_ID));
    }

    @Test
    public void serverInfoRowsAreUsed() {
        // With a ServerInfo row saved, the join connects to that row's app id instead of
        // BUILT_IN_APP_ID.
        save(new ServerInfo("APP_A", "key", "secret", "account"));
        SplashActivity splash = startSplash();
        join(splash);
        assertMainOpened(splash);
        assertConnected("APP_A");
    }

    @Test
    public void anErrorShowsRetryAndRetryConnects() {
        // While the server is unreachable no activity is started. Reachability is restored before
        // the retry so that the second attempt succeeds on the built-in server.
        StandInServer.setReachable(false);
        SplashActivity splash = startSplash();
        join(splash);
        assertEquals(CANT_CONNECT, text(splash, R.id.tv_notice));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tv_action).getVisibility());
        assertEquals("RETRY", text(splash, R.id.tv_action));
        assertNull(shadowOf(splash).getNextStartedActivity());

        StandInServer.setReachable(true);
        retry(splash);
        assertMainOpened(splash);
        assertConnected(BUILT_IN_APP_ID);
    }

    @Test
    public void aServerAtItsLimitIsDropped() {
        save(new ServerInfo("APP_A", "key", "secret", "account"));
        // A session limit of 0 makes APP_A refuse the first attempt; the retry then ends up on
        // BUILT_IN_APP_ID, so the full server is not tried again.
        StandInServer.setSessionLimit("APP_A", 0);
        SplashActivity splash = startSplash();
        join(splash);
        assertEquals(CANT_CONNECT, text(splash, R.id.tv_notice));

        retry(splash);
        assertMainOpened(splash);
        assertConnected(BUILT_IN_APP_ID);
    }

    @Test
    public void noServerLeftShowsMaintenanceAndReportsTheServers() {
        save(new ServerInfo("APP_A", "key", "secret", "account"));
        StandInServer.setSessionLimit("APP_A", 0);
        StandInServer.setSessionLimit(BUILT_IN_APP_ID, 0);
        SplashActivity splash = startSplash();
        join(splash);
        // Both servers have a limit of 0, so the join fails on one server and the first retry
        // fails on the other, yet no ReportServer row is written until the second retry finds no
        // server left.
        retry(splash);
        assertEquals(CANT_CONNECT, text(splash, R.id.tv_notice));
        assertTrue(rows(ReportServer.class).isEmpty());

        retry(splash);
        assertEquals("The server is temporarily maintenance, please try again later!",
                text(splash, R.id.tv_notice));
        List<ReportServer> reports = rows(ReportServer.class);
        assertEquals(1, reports.size());
        // getQbServerIds holds the tried ids joined with commas; comparing them as sets ignores
        // the order in which the servers were tried.
        assertEquals(new HashSet<String>(Arrays.asList("APP_A", BUILT_IN_APP_ID)),
                new HashSet<String>(Arrays.asList(reports.get(0).getQbServerIds().split(","))));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /**
     * Clicks the RETRY action in the notice bar, then calls host() before the caller asserts.
     */
    private void retry(SplashActivity splash) {
        splash.findViewById(R.id.tv_action).performClick();
        host();
    }

    /**
     * Fails unless the current user's server id equals appId and that user is chat-connected on
     * appId; the QuickBlox id it returns lets a second run prove it reached the same account.
     */
    private int assertConnected(String appId) {
        XUser user = prefs().getCurrentUser();
        assertEquals(appId, user.getQbServerId());
        assertTrue(StandInServer.isChatConnected(appId, user.getQbUserId()));
        return user.getQbUserId();
    }

    /**
     * getNextStartedActivity takes the intent off the queue, so a second call looks at the
     * activity started after this one.
     */
    private static void assertMainOpened(SplashActivity splash) {
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
