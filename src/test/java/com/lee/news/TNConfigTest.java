/*
 * Checks the TNConfig that the application holds against a separate Gson parse of the bundled
 * config resource. It covers lookups by title and hash, the rule for choosing the default section,
 * and that section keys are unique and the same from one parse to the next. It also checks the
 * URLs built for sections, calendar categories and quick searches, and the hash-to-URL map that
 * the application builds for syncing. Each test instance takes the app and its config from
 * Robolectric's application, while parse() gives an independent copy.
 */
package com.lee.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.lee.news.config.TNConfig;
import com.lee.news.config.TNConfig.TNNavContentSource;
import com.lee.util.ResourceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The rules the start and the menu rest on: TNConfig's lookups, keys and addresses on the shipped
 * config, and the hash-to-url map the sync uses.
 */
@RunWith(RobolectricTestRunner.class)
public class TNConfigTest {

    /**
     * The cast holds only while the manifest names NewsApplication as the application class that
     * Robolectric creates.
     */
    private final NewsApplication app = (NewsApplication) RuntimeEnvironment.getApplication();
    private final TNConfig config = app.getTnConfigData();

    @Test
    public void lookupsByTitleAndHash() {
        TNNavContentSource offers = config.getContentSourceByTitle("Offers");
        assertEquals(TNConfig.TNContentSourceType.EDITORIAL, offers.getType());
        assertEquals("Local Guide", offers.getGroupTitle());
        // Title lookup is exact and case-sensitive, so the lowercase "offers" finds nothing and
        // callers must pass the configured title as written.
        assertNull(config.getContentSourceByTitle("offers"));

        String sportsKey = config.getContentSourceByTitle("Sports").getHashCode();
        // The key taken from the application's config also finds the section in a fresh parse, so
        // the key comes from the section's content and not from the object. Sports has no group
        // title, and the lookup gives null rather than an empty string.
        TNNavContentSource sports = parse().getContentSourceByHash(sportsKey);
        assertEquals("Sports", sports.getTitle());
        assertNull(sports.getGroupTitle());
    }

    @Test
    public void theDefaultIsTheFirstFlaggedSectionElseTheFirstSection() {
        // Gson's fromJson reads leniently, so single quotes are accepted. The skeleton puts two
        // sections in group A and one in group B, and its %s slots let both cases reuse it.
        String json = "{'menu':[{'title':'A','sections':[%s,%s]},{'title':'B','sections':[%s]}]}";
        String plain = "{'title':'%s','type':'SETTINGS','icon':'sidemenu_gear'}";
        String flagged = "{'title':'%s','type':'SETTINGS','icon':'sidemenu_gear','defaultSection':true}";

        TNConfig c = new Gson().fromJson(String.format(json, String.format(plain, "x"),
                String.format(plain, "y"), String.format(flagged, "z")), TNConfig.class);
        // The flag wins over position even though z sits in the second group, and the returned
        // source carries that group's title, B.
        assertEquals("z", c.getDefaultContentSource().getTitle());
        assertEquals("B", c.getDefaultContentSource().getGroupTitle());

        c = new Gson().fromJson(String.format(json, String.format(plain, "x"),
                String.format(plain, "y"), String.format(plain, "z")), TNConfig.class);
        // When no section is flagged, the fallback is the first section of the first group: x in
        // A.
        assertEquals("x", c.getDefaultContentSource().getTitle());
        assertEquals("A", c.getDefaultContentSource().getGroupTitle());
    }

    @Test
    public void everySectionHasItsOwnLastingKey() {
        // A second parse makes separate objects, so matching hashes across the two configs show
        // that the key is worked out the same way each time.
        TNConfig again = parse();
        Set<String> keys = new HashSet<>();
        int count = 0;
        for (TNConfig.TNNavHeader header : config.getMenu()) {
            for (TNNavContentSource source : header.getSections()) {
                keys.add(source.getHashCode());
                count++;
                // assertSame shows that the hash index returns the very object held in the menu,
                // not an equal copy.
                assertSame(source, config.getContentSourceByHash(source.getHashCode()));
                assertEquals(source.getHashCode(),
                        again.getContentSourceByTitle(source.getTitle()).getHashCode());
            }
        }
        // The set is as large as the count only if no two sections share a key.
        assertEquals(count, keys.size());
        // A group header's own hash must not match any section key, so a hash lookup can never
        // mistake a header for a section.
        assertFalse(keys.contains(config.getMenu().get(0).getHashCode()));
    }

    @Test
    public void addressesOfTheShippedConfig() {
        assertEquals("http://localhost:8089/feeder/news/local/index.json", url("Local"));
        assertEquals("http://localhost:8089/m/news/", url("Mobile Site"));
        assertEquals("http://localhost:8089/pages/weather.html", url("Weather"));
        // A section with no URL gives an empty string, not null.
        assertEquals("", url("Search"));
        assertEquals("http://localhost:8089/feeder/music/index.json",
                config.getCalendarCategories().get(0).getUrl(app));
        assertEquals("http://localhost:8089/feeder/business/search.json?zip=68508&category=dining",
                config.getQuickSearches().get(0).getUrl(app));
    }

    @Test
    public void hashToUrlMapHoldsTheSyncableSources() {
        ImmutableMap<String, String> map = app.getHashToUrlMap();

        assertEquals(url("Sports"), map.get(config.getContentSourceByTitle("Sports").getHashCode()));
        assertEquals(url("Offers"), map.get(config.getContentSourceByTitle("Offers").getHashCode()));
        // A section that is not synced, such as Mobile Site, has no entry in the map, so a get
        // returns null.
        assertNull(map.get(config.getContentSourceByTitle("Mobile Site").getHashCode()));
        TNConfig.TNCalendarCategory arts = config.getCalendarCategories().get(1);
        assertEquals("http://localhost:8089/feeder/arts/index.json", map.get(arts.getHashCode()));
        TNConfig.TNQuickSearch nightlife = config.getQuickSearches().get(1);
        assertEquals(nightlife.getUrl(app), map.get(nightlife.getHashCode()));
        // Not every quick search is in the map: the second one is, but the sixth is left out.
        assertNull(map.get(config.getQuickSearches().get(5).getHashCode()));
        // 4 editorial sections, 2 calendar categories, 5 business searches
        assertEquals(11, map.size());
    }

    /**
     * Looks the section up by exact title; an unknown title makes getContentSourceByTitle return
     * null, and the getUrl call then throws.
     */
    private String url(String title) {
        return config.getContentSourceByTitle(title).getUrl(app);
    }

    /**
     * Reads R.raw.config again through ResourceHelper and parses it with a new Gson, giving a
     * TNConfig that shares no objects with the application's copy.
     */
    private TNConfig parse() {
        return new Gson().fromJson(ResourceHelper.parseResource(app, R.raw.config), TNConfig.class);
    }
}
