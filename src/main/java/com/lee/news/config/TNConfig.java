/*
 * Models the navigation configuration: a menu of headers that each list content sources, plus
 * calendar categories and quick searches, all read through getters with no setters for the lists.
 * TNConfig's lookups walk the menu header by header, and the title and default lookups also write
 * the header's title into the found source's groupTitle. Each content source maps its enum type to
 * an activity class for a launch Intent, and its type plus path or url to a fetch URL built from
 * string resources. Its title, type, icon, path and url give a lazily cached MD5 hex key, which
 * ContentSourceService uses to index cached data.
 */
package com.lee.news.config;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.common.base.Charsets;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.lee.news.R;
import com.lee.news.activity.BusinessActivity;
import com.lee.news.activity.CalendarCategoriesActivity;
import com.lee.news.activity.CalendarEventListActivity;
import com.lee.news.activity.CalendarEventSearchActivity;
import com.lee.news.activity.DealsActivity;
import com.lee.news.activity.DownloadsActivity;
import com.lee.news.activity.EditorialActivity;
import com.lee.news.activity.SearchActivity;
import com.lee.news.activity.SettingsActivity;
import com.lee.news.activity.StatisticsActivity;
import com.lee.news.activity.WebActivity;
import com.lee.util.LogUtils;

import java.util.List;

public class TNConfig {

    private static final String TAG = LogUtils.makeLogTag("TNConfig");

    /**
     * The lookups below iterate menu and each header's sections with no null checks, so both must
     * be set before any lookup or a NullPointerException follows.
     */
    private List<TNNavHeader> menu;
    private List<TNCalendarCategory> calendar;
    private List<TNQuickSearch> quickSearches;

    public List<TNNavHeader> getMenu() {
        return menu;
    }

    public List<TNCalendarCategory> getCalendarCategories() {
        return calendar;
    }

    public List<TNQuickSearch> getQuickSearches() {
        return quickSearches;
    }

    /**
     * Returns the first source, in menu order, whose title equals the argument exactly, with case
     * mattering; a null argument throws. On a match it stamps the owning header's title into the
     * source's groupTitle. With no match it returns null and leaves every groupTitle untouched.
     */
    public TNNavContentSource getContentSourceByTitle(String title) {
        for (TNNavHeader header : menu) {
            for (TNNavContentSource ns : header.getSections()) {
                if (title.equals(ns.getTitle())) {
                    ns.setGroupTitle(header.getTitle());
                    return ns;
                }
            }
        }
        return null;
    }

    /**
     * The first source in the menu is kept as a fallback, and the first source flagged
     * defaultSection replaces it and ends both loops through the labeled break. Example: headers
     * A=[s1, s2(default)] and B=[s3(default)] give s2 with group A; with no flag set the result is
     * s1. An empty menu, or headers with no sections, give null. The fallback's groupTitle is set
     * even when a flagged source later wins.
     */
    public TNNavContentSource getDefaultContentSource() {
        TNNavContentSource namedDefault = null;
        outer:
        for (TNNavHeader header : menu) {
            for (TNNavContentSource source : header.getSections()) {
                if (namedDefault == null) {
                    namedDefault = source;
                    source.setGroupTitle(header.getTitle());
                }
                if (source.isDefaultSection()) {
                    namedDefault = source;
                    source.setGroupTitle(header.getTitle());
                    break outer;
                }
            }
        }
        return namedDefault;
    }

    /**
     * Matches the key from TNNavContentSource.getHashCode, the same string ContentSourceService
     * uses for its map, and unlike the title lookup it leaves groupTitle alone. Each comparison
     * computes or reads that source's key, which logs and needs non-null type and icon.
     */
    public TNNavContentSource getContentSourceByHash(String sectionHash) {
        for (TNNavHeader header : menu) {
            for (TNNavContentSource ns : header.getSections()) {
                if (sectionHash.equals(ns.getHashCode())) {
                    return ns;
                }
            }
        }
        return null;
    }

    /**
     * The type chooses the activity in getActivityClass and the URL shape in getUrl, where only
     * WEB_PLAIN, WEB_MOBILE and EDITORIAL can yield a non-empty URL. The constant's name is also
     * hashed into the source key, so renaming a constant changes the keys of sources of that type.
     */
    public static enum TNContentSourceType {
        ARTICLE_SEARCH,
        BUSINESS,
        CALENDAR_NOW,
        CALENDAR_CATEGORIES,
        CALENDAR_SEARCH,
        DEALS,
        EDITORIAL,
        READING_LIST,
        SETTINGS,
        STATISTICS,
        WEB_MOBILE,
        WEB_PLAIN,
    }

    /**
     * Selects how TNQuickSearch.getUrl builds its URL: the stored url as is, or a business search
     * template filled from resources.
     */
    public static enum TNQuickSearchType {
        BUSINESS_SEARCH,
        WEB_PLAIN,
    }

    /**
     * Constant names match drawable resource names one to one in getIconId, and each name is
     * hashed into the source key. Renaming a constant therefore affects both the icon mapping and
     * existing keys.
     */
    public static enum TNSideMenuIconType {
        sidemenu_exclaimdocument,
        sidemenu_stardocument,
        sidemenu_camera,
        sidemenu_videocamera,
        sidemenu_badgersw,
        sidemenu_pennant,
        sidemenu_more_sports,
        sidemenu_sale,
        sidemenu_pricetag,
        sidemenu_jobs,
        sidemenu_autos,
        sidemenu_classifieds,
        sidemenu_tickets,
        sidemenu_categories,
        sidemenu_magnifyingglass,
        sidemenu_weather_forecast,
        sidemenu_documents,
        sidemenu_businesschart,
        sidemenu_starbadge,
        sidemenu_gradcap,
        sidemenu_environment,
        sidemenu_platter,
        sidemenu_health,
        sidemenu_moviecamera,
        sidemenu_musicnotes,
        sidemenu_obituaries,
        sidemenu_speechbubble,
        sidemenu_gov,
        sidemenu_dramamasks,
        sidemenu_airplane,
        sidemenu_gear,
        sidemenu_dining,
        sidemenu_home,
        sidemenu_notes,
        sidemenu_columnists,
        sidemenu_lifestyles,
        sidemenu_wine,
        sidemenu_entertainment,
        sidemenu_contests,
        sidemenu_huskers,
        sidemenu_402411,
        sidemenu_california,
        sidemenu_golf,
        sidemenu_national,
        sidemenu_racing,
        sidemenu_religion,
        sidemenu_stats,
        sidemenu_blog,
        sidemenu_basketball_m,
        sidemenu_basketball_w,
        sidemenu_football,
        sidemenu_hockey,
        sidemenu_outdoors,
        sidemenu_montana,
        sidemenu_announcements,
        sidemenu_features,
        sidemenu_wyoming,
        sidemenu_local,
        sidemenu_nebraska,
        sidemenu_atom,
        sidemenu_cake,
        sidemenu_iowa,
        sidemenu_oregon,
        sidemenu_ring,
        sidemenu_stroller,
        sidemenu_wedding,
    }

    /**
     * Mapped to drawables by TNQuickSearch.getIconId; the name also feeds that class's hash key.
     */
    public static enum TNQuickSearchIconType {
        HomeServices,
        Nightlife,
        Auto,
        DiningCafe,
        HealthFitness,
        DealoftheDay,
    }

    public static class TNNavHeader {
        private String title;
        private List<TNNavContentSource> sections;
        /**
         * Cached MD5 of the title alone, so two headers with the same title share a key.
         */
        private HashCode hashCode;

        public String getTitle() {
            return title;
        }

        public List<TNNavContentSource> getSections() {
            return sections;
        }

        /**
         * Computed on the first call and reused; toString gives the digest as lowercase hex, 32
         * characters for MD5.
         */
        public String getHashCode() {
            if (hashCode == null) {
                hashCode = Hashing.md5().newHasher()
                        .putString(title, Charsets.UTF_8)
                        .hash();
            }
            return hashCode.toString();
        }

    }

    public static class TNNavContentSource {
        private String title;
        /**
         * Assigned only through setGroupTitle, which TNConfig's title and default lookups call. It
         * is not part of the hash, so setting it leaves the key unchanged.
         */
        private String groupTitle;
        private TNContentSourceType type;
        private TNSideMenuIconType icon;
        private String url;
        private String path;
        private String googleAdUnit;
        private HashCode hashCode;
        /**
         * Marks the source that getDefaultContentSource prefers over the first source in the menu.
         */
        private boolean defaultSection;
        private boolean premium;

        public boolean isDefaultSection() {
            return defaultSection;
        }

        public boolean isPremium() {
            return premium;
        }

        public void setGroupTitle(String title) {
            groupTitle = title;
        }

        public String getGroupTitle() {
            return groupTitle;
        }

        public TNContentSourceType getType() {
            return type;
        }

        /**
         * The ad unit is derived from the title once and cached, including the empty string for
         * unmatched titles, so later calls skip the checks. Exact titles are tested first and
         * Sports last; Sports matches any title containing that word, so "High School Sports"
         * gives "/sports". "Obits" and "Obituaries" share one unit. A null title passes every
         * equals check and then throws at contains.
         */
        public String getGoogleAdUnit() {
            if (googleAdUnit == null) {
                googleAdUnit = "";
                if ("Latest".equals(title)) {
                    googleAdUnit = "/latest";

                } else if ("Most Read".equals(title)) {
                    googleAdUnit = "/most-read";

                } else if ("Entertainment".equals(title)) {
                    googleAdUnit = "/entertainment";

                } else if ("Opinion".equals(title)) {
                    googleAdUnit = "/news/opinion";

                } else if ("Obits".equals(title) || "Obituaries".equals(title)) {
                    googleAdUnit = "/news/local/obituaries";

                } else if (title.contains("Sports")) {
                    googleAdUnit = "/sports";
                }
            }
            return googleAdUnit;
        }

        /**
         * The three log calls run on every call, before the cache check, and throw if type or icon
         * is null. The key feeds title, type name and icon name, then path and url only when
         * non-empty, so an empty path hashes the same as no path. The digest is kept after the
         * first call.
         */
        public String getHashCode() {
            LogUtils.LOGD(TAG, title);
            LogUtils.LOGD(TAG, type.toString());
            LogUtils.LOGD(TAG, icon.toString());
            if (hashCode == null) {
                Hasher hasher = Hashing.md5().newHasher()
                        .putString(title, Charsets.UTF_8)
                        .putString(type.toString(), Charsets.UTF_8)
                        .putString(icon.toString(), Charsets.UTF_8);
                if (!TextUtils.isEmpty(path)) {
                    hasher.putString(path, Charsets.UTF_8);
                }
                if (!TextUtils.isEmpty(url)) {
                    hasher.putString(url, Charsets.UTF_8);
                }
                hashCode = hasher.hash();
            }
            return hashCode.toString();
        }

        public String getTitle() {
            return title;
        }

        /**
         * Builds the address the source loads from. WEB_PLAIN uses url unchanged, WEB_MOBILE wraps
         * path in the mobile web prefix and postfix resources, and EDITORIAL wraps path in the
         * feeder prefix and index postfix. For path "news/local", an EDITORIAL source gives
         * feeder_prefix + "news/local" + feeder_index_postfix. Every other type returns the empty
         * string.
         */
        public String getUrl(Context c) {
            String result = "";
            if (type == TNContentSourceType.WEB_PLAIN) {
                result = url;

            } else if (type == TNContentSourceType.WEB_MOBILE) {
                result = c.getString(R.string.mobile_web_prefix) +
                        path +
                        c.getString(R.string.mobile_web_postfix);

            } else if (type == TNContentSourceType.EDITORIAL) {
                result = c.getString(R.string.feeder_prefix) +
                        path +
                        c.getString(R.string.feeder_index_postfix);
            }
            return result;
        }

        /**
         * A null icon throws at the switch. The default branch is reached only by a constant
         * lacking a case here, and it returns 0, which is not a valid resource id, so a new
         * constant needs a case and a matching drawable.
         */
        public int getIconId() {
            int result;
            switch(icon) {
                case sidemenu_exclaimdocument: result = R.drawable.sidemenu_exclaimdocument; break;
                case sidemenu_stardocument: result = R.drawable.sidemenu_stardocument; break;
                case sidemenu_camera: result = R.drawable.sidemenu_camera; break;
                case sidemenu_videocamera: result = R.drawable.sidemenu_videocamera; break;
                case sidemenu_badgersw: result = R.drawable.sidemenu_badgersw; break;
                case sidemenu_pennant: result = R.drawable.sidemenu_pennant; break;
                case sidemenu_more_sports: result = R.drawable.sidemenu_more_sports; break;
                case sidemenu_announcements: result = R.drawable.sidemenu_announcements; break;
                case sidemenu_features: result = R.drawable.sidemenu_features; break;
                case sidemenu_sale: result = R.drawable.sidemenu_sale; break;
                case sidemenu_pricetag: result = R.drawable.sidemenu_pricetag; break;
                case sidemenu_jobs: result = R.drawable.sidemenu_jobs; break;
                case sidemenu_autos: result = R.drawable.sidemenu_autos; break;
                case sidemenu_classifieds: result = R.drawable.sidemenu_classifieds; break;
                case sidemenu_tickets: result = R.drawable.sidemenu_tickets; break;
                case sidemenu_categories: result = R.drawable.sidemenu_categories; break;
                case sidemenu_magnifyingglass: result = R.drawable.sidemenu_magnifyingglass; break;
                case sidemenu_weather_forecast: result = R.drawable.sidemenu_weather_forecast; break;
                case sidemenu_documents: result = R.drawable.sidemenu_documents; break;
                case sidemenu_businesschart: result = R.drawable.sidemenu_businesschart; break;
                case sidemenu_starbadge: result = R.drawable.sidemenu_starbadge; break;
                case sidemenu_gradcap: result = R.drawable.sidemenu_gradcap; break;
                case sidemenu_environment: result = R.drawable.sidemenu_environment; break;
                case sidemenu_platter: result = R.drawable.sidemenu_platter; break;
                case sidemenu_health: result = R.drawable.sidemenu_health; break;
                case sidemenu_moviecamera: result = R.drawable.sidemenu_moviecamera; break;
                case sidemenu_musicnotes: result = R.drawable.sidemenu_musicnotes; break;
                case sidemenu_obituaries: result = R.drawable.sidemenu_obituaries; break;
                case sidemenu_speechbubble: result = R.drawable.sidemenu_speechbubble; break;
                case sidemenu_gov: result = R.drawable.sidemenu_gov; break;
                case sidemenu_dramamasks: result = R.drawable.sidemenu_dramamasks; break;
                case sidemenu_airplane: result = R.drawable.sidemenu_airplane; break;
                case sidemenu_gear: result = R.drawable.sidemenu_gear; break;
                case sidemenu_home: result = R.drawable.sidemenu_home; break;
                case sidemenu_columnists: result = R.drawable.sidemenu_columnists; break;
                case sidemenu_notes: result = R.drawable.sidemenu_notes; break;
                case sidemenu_dining: result = R.drawable.sidemenu_dining; break;
                case sidemenu_wine: result = R.drawable.sidemenu_wine; break;
                case sidemenu_entertainment: result = R.drawable.sidemenu_entertainment; break;
                case sidemenu_lifestyles: result = R.drawable.sidemenu_lifestyles; break;
                case sidemenu_contests: result = R.drawable.sidemenu_contests; break;
                case sidemenu_402411: result = R.drawable.sidemenu_402411; break;
                case sidemenu_huskers: result = R.drawable.sidemenu_huskers; break;
                case sidemenu_california: result = R.drawable.sidemenu_california; break;
                case sidemenu_golf: result = R.drawable.sidemenu_golf; break;
                case sidemenu_national: result = R.drawable.sidemenu_national; break;
                case sidemenu_racing: result = R.drawable.sidemenu_racing; break;
                case sidemenu_religion: result = R.drawable.sidemenu_religion; break;
                case sidemenu_stats: result = R.drawable.sidemenu_stats; break;
                case sidemenu_blog: result = R.drawable.sidemenu_blog; break;
                case sidemenu_basketball_m: result = R.drawable.sidemenu_basketball_m; break;
                case sidemenu_basketball_w: result = R.drawable.sidemenu_basketball_w; break;
                case sidemenu_football: result = R.drawable.sidemenu_football; break;
                case sidemenu_hockey: result = R.drawable.sidemenu_hockey; break;
                case sidemenu_outdoors: result = R.drawable.sidemenu_outdoors; break;
                case sidemenu_montana: result = R.drawable.sidemenu_montana; break;
                case sidemenu_wyoming: result = R.drawable.sidemenu_wyoming; break;
                case sidemenu_local: result = R.drawable.sidemenu_local; break;
                case sidemenu_nebraska: result = R.drawable.sidemenu_nebraska; break;
                case sidemenu_atom: result = R.drawable.sidemenu_atom; break;
                case sidemenu_cake: result = R.drawable.sidemenu_cake; break;
                case sidemenu_iowa: result = R.drawable.sidemenu_iowa; break;
                case sidemenu_oregon: result = R.drawable.sidemenu_oregon; break;
                case sidemenu_ring: result = R.drawable.sidemenu_ring; break;
                case sidemenu_stroller: result = R.drawable.sidemenu_stroller; break;
                case sidemenu_wedding: result = R.drawable.sidemenu_wedding; break;
                default:
                    LogUtils.LOGE(TAG, "no sidemenu icon, add to enum;");
                    result = 0;
            }
            return result;
        }

        public String getIconType() {
            return icon.toString();
        }

        /**
         * The title goes into the extra "contentSourceName", the same field that
         * getContentSourceByTitle matches on.
         */
        public Intent createLaunchIntent(Context c) {
            Intent i = new Intent(c, getActivityClass());
            i.putExtra("contentSourceName", title);
            return i;
        }

        /**
         * Both web types share WebActivity, and a null type throws at the switch. The default logs
         * and returns null only for a constant lacking a case, and that null is then passed to the
         * Intent in createLaunchIntent.
         */
        private Class getActivityClass() {
            Class result;
            switch (type) {
                case ARTICLE_SEARCH: result = SearchActivity.class; break;
                case BUSINESS: result = BusinessActivity.class; break;
                case CALENDAR_CATEGORIES: result = CalendarCategoriesActivity.class; break;
                case CALENDAR_SEARCH: result = CalendarEventSearchActivity.class; break;
                case CALENDAR_NOW: result = CalendarEventListActivity.class; break;
                case DEALS: result = DealsActivity.class; break;
                case EDITORIAL: result = EditorialActivity.class; break;
                case READING_LIST: result = DownloadsActivity.class; break;
                case SETTINGS: result = SettingsActivity.class; break;
                case STATISTICS: result = StatisticsActivity.class; break;
                case WEB_MOBILE: result = WebActivity.class; break;
                case WEB_PLAIN: result = WebActivity.class; break;
                default:
                    LogUtils.LOGE(TAG, "no activity for item, add to enum;");
                    result = null;
            }
            return result;
        }
    }

    /**
     * A calendar category has no type: its URL always takes the feeder form around path.
     */
    public static class TNCalendarCategory {
        private String title;
        private String url;
        private String path;
        private HashCode hashCode;

        public String getTitle() {
            return title;
        }

        public String getPath() {
            return path;
        }

        public String getUrl(Context c) {
            return c.getString(R.string.feeder_prefix) +
                    path +
                    c.getString(R.string.feeder_index_postfix);
        }

        /**
         * Cached after the first call; the key hashes title then path, and both must be non-null
         * for the hasher.
         */
        public String getHashCode() {
            if (hashCode == null) {
                hashCode = Hashing.md5().newHasher()
                        .putString(title, Charsets.UTF_8)
                        .putString(path, Charsets.UTF_8)
                        .hash();
            }
            return hashCode.toString();
        }
    }

    /**
     * The type picks the URL form, the icon picks the drawable, and category fills the business
     * search template.
     */
    public static class TNQuickSearch {
        private TNQuickSearchType type;
        private TNQuickSearchIconType icon;
        private String title;
        private String category;
        private String url;
        private HashCode hashCode;

        /**
         * Same scheme as the side menu icons: a null icon throws, and a constant without a case
         * logs and returns 0.
         */
        public int getIconId() {
            int result;
            switch(icon) {
                case HomeServices: result = R.drawable.homeservices; break;
                case Nightlife: result = R.drawable.nightlife; break;
                case Auto: result = R.drawable.auto; break;
                case DealoftheDay: result = R.drawable.dealoftheday; break;
                case DiningCafe: result = R.drawable.diningcafe; break;
                case HealthFitness: result = R.drawable.healthfitness; break;
                default:
                    LogUtils.LOGE(TAG, "no quick search icon, add to enum;");
                    result = 0;
            }
            return result;
        }

        /**
         * Mirrors TNNavContentSource.getHashCode with category in place of path. It logs on every
         * call, needs non-null title, type and icon, and skips an empty category and url.
         */
        public String getHashCode() {
            LogUtils.LOGD(TAG, title);
            LogUtils.LOGD(TAG, type.toString());
            LogUtils.LOGD(TAG, icon.toString());
            if (hashCode == null) {
                Hasher hasher = Hashing.md5().newHasher()
                        .putString(title, Charsets.UTF_8)
                        .putString(type.toString(), Charsets.UTF_8)
                        .putString(icon.toString(), Charsets.UTF_8);
                if (!TextUtils.isEmpty(category)) {
                    hasher.putString(category, Charsets.UTF_8);
                }
                if (!TextUtils.isEmpty(url)) {
                    hasher.putString(url, Charsets.UTF_8);
                }
                hashCode = hasher.hash();
            }
            return hashCode.toString();
        }

        public TNQuickSearchType getType() { return  type; }

        public String getTitle() {
            return title;
        }

        /**
         * For BUSINESS_SEARCH, the feeder prefix and business search postfix are joined. Every
         * literal $ZIP is then replaced by the zip_code resource and every $CATEGORY by this
         * entry's category; the backslash stops $ being read as a regex anchor. Example: a
         * template ending "zip=$ZIP&cat=$CATEGORY" with category "Auto" ends with the zip code and
         * "cat=Auto". A null type gives the empty string.
         */
        public String getUrl(Context c) {
            String result = "";
            if (type == TNQuickSearchType.WEB_PLAIN) {
                result = url;

            } else if (type == TNQuickSearchType.BUSINESS_SEARCH) {
                String prefix = c.getString(R.string.feeder_prefix);
                String postfix = c.getString(R.string.business_search_postfix);
                result = prefix +
                        postfix;
                result = result.replaceAll("\\$ZIP", c.getString(R.string.zip_code));
                result = result.replaceAll("\\$CATEGORY", category);
            }
            return result;
        }
    }

}
