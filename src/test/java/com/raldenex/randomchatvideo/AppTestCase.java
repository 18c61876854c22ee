/*
 * Shared Robolectric plumbing for the app's tests. It provides looper helpers, a host loop that
 * plays the system's part for ChatService, and splash and main-screen helpers. It also has
 * Backendless read and write helpers and a teardown that resets static fields by reflection. The
 * Backendless helpers use asynchronous callbacks and idle the main looper before returning so the
 * callback has run by then. The running service lives in service, which only host() creates and
 * destroys. Tests that need a connected chat call join before openMain.
 */
package com.raldenex.randomchatvideo;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessServer;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quickblox.core.StandInServer;
import com.raldenex.randomchatvideo.service.ChatService;
import com.raldenex.randomchatvideo.storage.MessageRepository;
import com.raldenex.randomchatvideo.utils.AppPreferences;
import com.raldenex.randomchatvideo.utils.BackendlessUserManager;
import com.raldenex.randomchatvideo.utils.NotificationAlarm;
import com.raldenex.randomchatvideo.utils.UserFilesManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: Robolectric creates App from the manifest; {@link #host()} does the
 * host's part (starting and stopping ChatService as asked, running the main looper). After each
 * test the process-wide state (the app's singletons, EventBus, the stand-in servers) is cleared,
 * as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** The chat server ChatService falls back to when Backendless lists none. */
    protected static final String BUILT_IN_APP_ID = "YOUR_APP_ID";

    /**
     * Null while no ChatService runs. Each test instance starts with it null.
     */
    protected ServiceController<ChatService> service;

    protected App app() {
        // The cast holds because Robolectric created App from the manifest.
        return (App) RuntimeEnvironment.getApplication();
    }

    protected AppPreferences prefs() {
        return AppPreferences.getInstance(app());
    }

    protected static void idle() {
        // Runs every task that is due now without moving the clock, so delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(Duration duration) {
        // Moves the clock forward by duration and runs each task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main looper and starts or stops ChatService as the app asked, until all is done. */
    protected void host() {
        ShadowApplication shadowApp = shadowOf(app());
        // Each round handles at most one stop and one start. The cap of 20 rounds keeps a service
        // that keeps restarting from looping forever.
        for (int round = 0; round < 20; round++) {
            idle();
            boolean acted = false;
            // A stop asked for while no service runs (as before a restart) is used up doing nothing.
            Intent stopped = shadowApp.getNextStoppedService();
            // A stop counts when the app called stopService or the service stopped itself.
            // Destroying it then mirrors the system ending the service.
            if (service != null && (stopped != null || shadowOf(service.get()).isStoppedBySelf())) {
                service.destroy();
                service = null;
                acted = true;
            }
            // A start while the service already runs only delivers another onStartCommand, as on a
            // device. The first start also creates the service.
            Intent started = shadowApp.getNextStartedService();
            if (started != null) {
                if (service == null) {
                    service = Robolectric.buildService(ChatService.class, started).create();
                }
                // Flags 0 and start id 1 are passed on every start.
                service.startCommand(0, 1);
                acted = true;
            }
            // The loop ends at the first round, after idling, that finds neither a stop nor a
            // start.
            if (!acted) {
                return;
            }
        }
    }

    protected SplashActivity startSplash() {
        // Idling after setup lets tasks posted during creation run before the test inspects the
        // screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        return splash;
    }

    /** Joins from the splash (terms accepted, age already given) and connects the chat service. */
    protected void join(SplashActivity splash) {
        prefs().setValidAge(true);
        ((CheckBox) splash.findViewById(R.id.ck_term)).setChecked(true);
        splash.findViewById(R.id.bt_joinchat).performClick();
        // host() then carries the join through ChatService starting and connecting until nothing
        // more is pending.
        host();
    }

    /** Opens the MainActivity that the splash started once connected. */
    protected MainActivity openMain(SplashActivity splash) {
        // Taking the intent consumes it, so a second call for the same splash finds none and fails
        // the assert.
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertNotNull("MainActivity was not opened", intent);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        host();
        return main;
    }

    /** The rows of a Backendless table, read through its find call. */
    protected static <T> List<T> rows(Class<T> table) {
        // Final so the anonymous callback can add to it.
        final List<T> found = new ArrayList<T>();
        Backendless.Persistence.of(table).find(new AsyncCallback<BackendlessCollection<T>>() {
            @Override
            public void handleResponse(BackendlessCollection<T> response) {
                found.addAll(response.getData());
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                // A fault becomes an AssertionError, so a failed read fails the test instead of
                // yielding an empty list.
                throw new AssertionError(fault.getMessage());
            }
        });
        idle();
        return found;
    }

    /** Puts a row into Backendless through its save call. */
    protected static <T> void save(T row) {
        Backendless.Persistence.save(row, new AsyncCallback<T>() {
            @Override
            public void handleResponse(T response) {
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                throw new AssertionError(fault.getMessage());
            }
        });
        idle();
    }

    @After
    public void clearProcessState() throws Exception {
        // Resets the servers first, so the next test starts with no users, peers or rows.
        StandInServer.reset();
        BackendlessServer.reset();
        ImageLoader.getInstance().destroy();
        // Each singleton field goes back to its starting value so the next test builds fresh
        // instances. canSetupServer returns to true and the others to null.
        clear(AppPreferences.class, "instance", null);
        clear(MessageRepository.class, "instance", null);
        clear(BackendlessUserManager.class, "instance", null);
        clear(NotificationAlarm.class, "instance", null);
        clear(UserFilesManager.class, "instance", null);
        clear(ChatService.class, "instance", null);
        clear(ChatService.class, "canSetupServer", true);
        clear(MainActivity.class, "callSession", null);
        // Dropping the default EventBus stops subscribers registered in this test from receiving
        // the next test's events.
        clear(EventBus.class, "defaultInstance", null);
    }

    private static void clear(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField only finds fields declared on that exact class. setAccessible lifts the
        // private check, and set with a null target works because the fields are static. A renamed
        // field throws NoSuchFieldException and fails teardown.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
