/*
 * Sets up process-wide services once, when the application process starts and before any activity
 * runs. These are the ActiveAndroid database with the two message model classes, a Google
 * Analytics tracker, the preference and message repository singletons, the shared image loader and
 * the Backendless client. Activities reach this state later through those singletons, or through
 * getTracker on the cast Application object.
 */
package com.raldenex.randomchatvideo;

import android.app.Application;
import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.backendless.Backendless;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.quickblox.users.model.QBUser;
import com.raldenex.randomchatvideo.object.DetailedMessage;
import com.raldenex.randomchatvideo.object.MessageContent;
import com.raldenex.randomchatvideo.storage.MessageRepository;
import com.raldenex.randomchatvideo.utils.AppLog;
import com.raldenex.randomchatvideo.utils.AppPreferences;

public class App extends Application {

    private Tracker tracker;
    private QBUser user;
    private GoogleAnalytics analytics;

    @Override
    public void onCreate() {
        AppLog.logDebug("-------App onCreate-------");
        // Only MessageContent and DetailedMessage are registered as ActiveAndroid models, so any
        // other persisted model class must be added to this list as well.
        Configuration configuration = new Configuration.Builder(this)
                .addModelClasses(MessageContent.class, DetailedMessage.class)
                .create();
        ActiveAndroid.initialize(configuration);

        analytics = GoogleAnalytics.getInstance(this);
        // The tracking id comes from a string resource; auto activity tracking reports each
        // activity start without code in every activity.
        tracker = analytics.newTracker(getResources().getString(R.string.google_tracker_id));
        tracker.enableAutoActivityTracking(true);
        tracker.enableAdvertisingIdCollection(true);
        AppPreferences.getInstance(this);
        MessageRepository.getInstance(this);
        initImageLoader(getApplicationContext());
        Backendless.initApp(this, "YOUR_BACKENDLESS_APP_ID", "YOUR_BACKENDLESS_SECRET_KEY",
                "v1");
        super.onCreate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Static, so it works with any Context; it configures the single ImageLoader instance and is
     * meant to run once, as it does from onCreate.
     */
    public static void initImageLoader(Context context) {
        int MAX_IMAGE_CACHE_SIZE = 50 * 1024 * 1024;

        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 50 * 1024 * 1024 = 52,428,800 bytes; cached files are named by the MD5 of their image
        // URI.
        config.diskCacheSize(MAX_IMAGE_CACHE_SIZE); // 50 Mb
        // LIFO loads the most recently requested image first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();
        ImageLoader.getInstance().init(config.build());
    }

    public void setUser(QBUser user) {
        this.user = user;
    }
    /**
     * Read by SplashActivity.trackServerEvent to send its server event.
     */
    public Tracker getTracker() {
        return tracker;
    }
}
