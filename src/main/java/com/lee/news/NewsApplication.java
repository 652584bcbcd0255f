/*
 * Application subclass that sets up app-wide services at process start and keeps shared state for
 * the rest of the app. onCreate times each step with a StopWatch: it reads the first-load flag,
 * publishes the application context through the static getContext, parses the bundled config JSON,
 * runs a sync and preference migration on first load only, then sets up the image loader, Urban
 * Airship push, the request queue and the content source service, and finally reports the total
 * time to the tracker. The parsed config also backs a lazily built map from hash codes to URLs.
 */
package com.lee.news;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.lee.analytics.AggregateTracker;
import com.lee.news.api.IntentReceiver;
import com.lee.news.config.ContentSourceService;
import com.lee.news.config.TNConfig;
import com.lee.news.sync.BloxSyncBootReceiver;
import com.lee.news.sync.BloxSyncService;
import com.lee.news.sync.RequestQueueManager;
import com.lee.util.LogUtils;
import com.lee.util.ResourceHelper;
import com.lee.util.StopWatch;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.util.Calendar;

public class NewsApplication extends Application {

    private static final String TAG = LogUtils.makeLogTag("NewsApplication");
    /**
     * Null until onCreate sets it; read through getContext, e.g. by OmnitureTracker's constructor.
     */
    private static Context appContext;
    public static final String LOG_TAG_NAME = "android-news";

    /**
     * Only a true value turns on the section icon logging in onCreate and keeps the image loader's
     * logging enabled.
     */
    private boolean debug = false;

    private TNConfig tnConfigData;
    private BitmapMemoryCache sideMenuMemCache;

    /**
     * Built on the first getHashToUrlMap call and reused afterwards.
     */
    private ImmutableMap<String, String> hashToUrlMap;

    protected AggregateTracker tracker;

    private boolean isFirstAppLoad;
    /**
     * Set only by syncOldPrefs and read by launchUrbanAirship, so push is enabled at startup only
     * on a first load where both push preferences allow it.
     */
    private boolean startPush;
    private boolean userSubscribed;

    public NewsApplication(){
        // Created here rather than in onCreate so the cache exists as soon as the Application
        // object does.
        sideMenuMemCache = new BitmapMemoryCache();
    }

    @Override
	public void onCreate() {
		super.onCreate();

        StopWatch watch = StopWatch.startEvent(TAG, "onCreate - com.badgerbeat.news");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true when the key is absent, which is the case on the app's first run.
        isFirstAppLoad = prefs.getBoolean("first_application_load", true);

        // The result is ignored; the call caches a true subscription state in userSubscribed.
        isUserSubscribed();
        watch.checkPoint("isFirstAppLoad");

        // Set before anything that may call getContext; OmnitureTracker's constructor dereferences
        // it and would fail while it is null.
        appContext = getApplicationContext();
        watch.checkPoint("appContext");

        tracker = AggregateTracker.getInstance();
        watch.checkPoint("AggregateTracker Creation");

        tnConfigData = new Gson().fromJson(ResourceHelper.parseResource(appContext, R.raw.config), TNConfig.class);
        watch.checkPoint("tnConfigData Gson");

        if(isFirstAppLoad){
            // The flag is written false before the sync starts, so later launches skip this block.
            prefs.edit().putBoolean("first_application_load", false).commit();
            //sync
            final Intent launch = new Intent(appContext, BloxSyncService.class);
            launch.setAction("com.badgerbeat.news.action.SYNC_SECTION");
            startService(launch);
            BloxSyncBootReceiver.setAlarms(appContext);
            watch.checkPoint("sync / setAlarms");

            // Runs before launchUrbanAirship, which reads the startPush value this may set.
            syncOldPrefs(prefs);
            watch.checkPoint("oldPrefs");
        }

        if(debug){
            //log section icon types
            for(TNConfig.TNNavHeader header : getTnConfigData().getMenu()){
                for(TNConfig.TNNavContentSource csource : header.getSections()){
                    LogUtils.LOGV(TAG, csource.getIconType());
                }
            }
        }

        initImageLoader();
        watch.checkPoint("ImageLoader initialization");

        launchUrbanAirship();
        watch.checkPoint("UrbanAirship takeoff");

        RequestQueueManager.init(appContext);
        watch.checkPoint("RequestQueueManager initialization");

        ContentSourceService.init(appContext);

        // The StopWatch total for all of onCreate is passed as the milliseconds argument.
        tracker.trackPerformance("NewsApplicationInitialization", watch.stop());
  	}

    private void syncOldPrefs(SharedPreferences newPrefs){
        final String SHARED_PREFS_NAME = "LeeNews";
        final String PREF_KEY_USER_EMAIL = "email";
        final String PREF_KEY_USER_PASSWORD = "password";
        final String PREF_OLD_KEY_USER_PUSH = "push";
        final String PREF_NEW_KEY_USER_PUSH = "urbanairship_push_enabled";

        // The older preferences file being migrated from; it is cleared at the end whether or not
        // anything was copied.
        SharedPreferences oldPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor newEditor = newPrefs.edit();

        final String oldEmail = oldPrefs.getString(PREF_KEY_USER_EMAIL, "");
        final String oldPass = oldPrefs.getString(PREF_KEY_USER_PASSWORD, "");
        final boolean oldPush = oldPrefs.getBoolean(PREF_OLD_KEY_USER_PUSH, true);

        final boolean newishPush = newPrefs.getBoolean(PREF_NEW_KEY_USER_PUSH, true);

        // Credentials are copied only when the new preferences have no user_email, and empty old
        // values are skipped, so an existing user_email leaves the new values as they are.
        if(!newPrefs.contains("user_email")){
            if(!oldEmail.isEmpty()){
                newEditor.putString("user_email", oldEmail);
            }
            if(!oldPass.isEmpty()){
                newEditor.putString("user_password", oldPass);
            }
        }

        // Both flags default to true when absent, so push starts unless either preference was
        // explicitly set false.
        if(newishPush && oldPush){
            startPush = true;
        }

        // Old values are cleared before the new editor is committed.
        oldPrefs.edit().clear().commit();
        newEditor.commit();
    }


    private void launchUrbanAirship(){
        StopWatch watch = StopWatch.startEvent(TAG, "launchUrbanAirship");

        // Defaults are loaded, then the app key, secret and sender are overridden from string
        // resources, with GCM transport and production mode.
        AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
        options.productionAppKey = getString(R.string.conf_push_key);
        options.productionAppSecret = getString(R.string.conf_push_secret);
        options.transport = "gcm";
        options.gcmSender = getString(R.string.conf_push_sender);
        options.inProduction = true;  // set to false for testing (dev)
        watch.checkPoint("init vars");

        // Use UAirship.takeOff(this) if you want to load options from airshipconfig.properties
        UAirship.takeOff(this, options);
        watch.checkPoint("take off");

        // Incoming push intents are routed to IntentReceiver; this follows takeOff so the shared
        // push manager is used only after it.
        PushManager.shared().setIntentReceiver(IntentReceiver.class);
        watch.checkPoint("set intent receiver");

        if(startPush){
            PushManager.enablePush();
        }
        watch.finishLine("start push / done");
    }

    private void initImageLoader(){
        ActivityManager am =(ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // Memory class in MB capped at 24, then converted to bytes: a 16 MB device gets 16777216
        // and a 64 MB device 25165824.
        int cacheSize = Math.min(24, am.getMemoryClass());
        cacheSize = cacheSize * 1024 * 1024;

        // 60 * 60 * 24 = 86400; LimitedAgeDiscCache takes its maximum file age in seconds, so
        // cached image files expire after one day.
        long one_day_seconds = 60 * 60 * 24;

        LogUtils.LOGD(TAG, "Image Memory Cache Size: " + am.getMemoryClass());

        // Images are cached in memory, and an empty or failed URI shows the placeholder picture.
        DisplayImageOptions defaultImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .showImageForEmptyUri(R.drawable.ab_light_content_picture)
            .showImageOnFail(R.drawable.ab_light_content_picture)
            .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
            .defaultDisplayImageOptions(defaultImageOptions)
            .memoryCacheSize(cacheSize)
            .discCache(new LimitedAgeDiscCache(StorageUtils.getCacheDirectory(appContext), one_day_seconds))
            .build();

        // Initializes the global ImageLoader singleton that other code obtains with getInstance().
        ImageLoader.getInstance().init(config);

        if(!debug){
            L.disableLogging();
        }
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getContext(){
        return appContext;
    }

    public TNConfig getTnConfigData(){
        return tnConfigData;
    }

    public BitmapMemoryCache getSideMenuMemCache(){
        return sideMenuMemCache;
    }

    public ImmutableMap<String, String> getHashToUrlMap(){
        // Needs onCreate to have run, since it reads tnConfigData and appContext.
        if(hashToUrlMap == null){
            ImmutableMap.Builder<String, String> mBuilder = ImmutableMap.builder();

            TNConfig configData = getTnConfigData();

            // add editorial sections
            for(TNConfig.TNNavHeader header : configData.getMenu()){
                for(TNConfig.TNNavContentSource section : header.getSections()){
                    // Only editorial sections are mapped; all calendar categories are added, and
                    // quick searches only of the business type.
                    if(section.getType() == TNConfig.TNContentSourceType.EDITORIAL){
                        LogUtils.LOGD(TAG, "hash: " + section.getHashCode() + "; url: " + section.getUrl(appContext));
                        mBuilder.put(section.getHashCode(), section.getUrl(appContext));
                    }
                }
            }

            // add calendar data
            for(TNConfig.TNCalendarCategory category : configData.getCalendarCategories()){
                LogUtils.LOGD(TAG, "hash: " + category.getHashCode() + "; url: " + category.getUrl(appContext));
                mBuilder.put(category.getHashCode(), category.getUrl(appContext));
            }

            //quick search data
            for(TNConfig.TNQuickSearch quickSearch : configData.getQuickSearches()){
                if(quickSearch.getType() == TNConfig.TNQuickSearchType.BUSINESS_SEARCH){
                    LogUtils.LOGD(TAG, "hash: " + quickSearch.getHashCode() + "; url: " + quickSearch.getUrl(appContext));
                    mBuilder.put(quickSearch.getHashCode(), quickSearch.getUrl(appContext));
                }
            }

            // ImmutableMap.Builder.build throws IllegalArgumentException if two entries share a
            // hash code, and the field then stays null.
            hashToUrlMap = mBuilder.build();
        }

        return hashToUrlMap;
    }

    public boolean isUserSubscribed(){
        // Only a true result is cached; a false one is recomputed from preferences on each call.
        if(!userSubscribed){
            //assumption that they are not
            userSubscribed = false;

            int curDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // -1 means no stored day, which leaves the result false.
            int serverDay = prefs.getInt("user_subscription", -1);

            if(serverDay != -1){
                // E.g. stored day 100 and today 90 give delta 10, so true; stored 150 gives 60, so
                // false; stored 50 gives -40, which is also at most 30 and so true.
                int delta = serverDay - curDay;

                if (delta <= 30) {
                    userSubscribed = true;
                }
            }
        }

        return userSubscribed;
    }

    /**
     * Int-keyed bitmap store for the side menu; primed starts false and can only be set true.
     */
    public static class BitmapMemoryCache extends SparseArray<Bitmap> {
        private boolean primed = false;

        public void setPrimed(){
            primed = true;
        }

        public boolean isPrimed(){
            return primed;
        }
    }
}
