package com.lee.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lee.news.Host;
import com.lee.news.NewsApplication;
import com.lee.news.R;
import com.lee.news.config.TNConfig;
import com.lee.news.model.BaseContent;
import com.lee.news.model.BloxContent;
import com.lee.news.ui.BloxContentListAdapter;

import feedserver.FeedServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The business screen against the feed stand-in: local offers, the places search, quick searches.
 * Expected items are worked out from the stand-in's data file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class BusinessActivityTest {

    private NewsApplication app;
    private BusinessActivity activity;
    private ListView list;
    private View progress;

    @Before
    public void setUp() throws Exception {
        FeedServer.ensureStarted();
        app = (NewsApplication) RuntimeEnvironment.getApplication();
        Intent launch = null;
        for (TNConfig.TNNavHeader header : app.getTnConfigData().getMenu()) {
            for (TNConfig.TNNavContentSource source : header.getSections()) {
                if (source.getType() == TNConfig.TNContentSourceType.BUSINESS) {
                    launch = source.createLaunchIntent(app);
                }
            }
        }
        activity = Robolectric.buildActivity(BusinessActivity.class, launch).setup().get();
        list = (ListView) activity.findViewById(R.id.content_list);
        progress = activity.findViewById(R.id.progress);
        Host.waitFor(() -> progress.getVisibility() == View.GONE, 60000);
    }

    @Test
    public void offersLoadBesideTheQuickSearchesAndAListedBusinessOpens() throws Exception {
        List<String> offers = dataIds("offers", null, null);
        assertEquals(offers, listedIds());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.featured).getVisibility());
        assertEquals(" Local Offers and Events", text(R.id.search_banner));

        // five offers: the ad in the stack sits after the fourth, and has no item
        assertEquals(offers.size() + 1, list.getAdapter().getCount());
        assertNull(list.getAdapter().getItem(4));
        assertTrue(holdsAd(list.getAdapter().getView(4, null, list)));

        int last = list.getAdapter().getCount() - 1;
        BloxContent business = (BloxContent) list.getAdapter().getItem(last);
        assertEquals(offers.get(offers.size() - 1), business.getId());
        list.performItemClick(null, last, last);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentPagerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(business.getId(), ((BloxContent) opened.getSerializableExtra("currentContentItem")).getId());
    }

    @Test
    public void placesSearchListsOnlyMatchingBusinessesAndNeedsTheNetwork() throws Exception {
        search("Repair");
        List<String> expected = dataIds(null, null, "repair");
        assertTrue(expected.size() > 1);
        assertEquals(expected, listedIds());
        assertEquals(" Places near 68508", text(R.id.search_banner));
        assertEquals(View.GONE, activity.findViewById(R.id.featured).getVisibility());

        search("nosuchword");
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(app.getString(R.string.search_no_results), text(R.id.loading_message));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        search("Repair");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_message).getVisibility());
        assertEquals(app.getString(R.string.no_internet), text(R.id.loading_message));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.featured).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // cancel goes back to the offers
        shadowOf(cm).setActiveNetworkInfo(network);
        activity.findViewById(R.id.search_cancel).performClick();
        Host.waitFor(() -> progress.getVisibility() == View.GONE, 60000);
        assertEquals(dataIds("offers", null, null), listedIds());
        assertEquals("", text(R.id.search));
    }

    @Test
    public void eachQuickSearchListsItsCategoryOrOpensItsPage() throws Exception {
        List<TNConfig.TNQuickSearch> searches = app.getTnConfigData().getQuickSearches();
        TableLayout featured = (TableLayout) activity.findViewById(R.id.featured);
        List<ImageButton> buttons = new ArrayList<ImageButton>();
        for (int r = 0; r < featured.getChildCount(); r++) {
            TableRow row = (TableRow) featured.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                if (row.getChildAt(c) instanceof ImageButton) {
                    buttons.add((ImageButton) row.getChildAt(c));
                }
            }
        }
        assertEquals(searches.size(), buttons.size());
        assertEquals((searches.size() + 1) / 2, featured.getChildCount());

        WebView offerView = (WebView) activity.findViewById(R.id.offers_web);
        for (int i = 0; i < searches.size(); i++) {
            TNConfig.TNQuickSearch search = searches.get(i);
            buttons.get(i).performClick();
            assertEquals(" " + search.getTitle(), text(R.id.search_banner));
            if (search.getType() == TNConfig.TNQuickSearchType.BUSINESS_SEARCH) {
                Host.waitFor(() -> progress.getVisibility() == View.GONE, 60000);
                String category = search.getUrl(app).replaceAll(".*category=", "");
                List<String> expected = dataIds(null, category, null);
                assertTrue(search.getTitle(), expected.size() > 0);
                assertEquals(search.getTitle(), expected, listedIds());
                assertEquals(View.VISIBLE, list.getVisibility());
            } else {
                assertEquals(View.VISIBLE, progress.getVisibility());
                assertEquals(search.getUrl(app), shadowOf(offerView).getLastLoadedUrl());
                shadowOf(offerView).getWebViewClient().onPageFinished(offerView, search.getUrl(app));
                assertEquals(View.GONE, progress.getVisibility());
                assertEquals(View.VISIBLE, activity.findViewById(R.id.offers).getVisibility());
                assertEquals(View.GONE, list.getVisibility());
            }
        }
    }

    private void search(String words) {
        ((EditText) activity.findViewById(R.id.search)).setText(words);
        activity.findViewById(R.id.search_button).performClick();
        Host.waitFor(() -> progress.getVisibility() == View.GONE, 60000);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<String> listedIds() {
        List<String> ids = new ArrayList<String>();
        for (BaseContent content : ((BloxContentListAdapter) list.getAdapter()).getContentList()) {
            ids.add(((BloxContent) content).getId());
        }
        return ids;
    }

    private static boolean holdsAd(View view) {
        if (view instanceof PublisherAdView) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (holdsAd(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ids in the data file's order: items filed under section, or businesses of category, or
     * businesses whose name or description hold word.
     */
    static List<String> dataIds(String section, String category, String word) throws Exception {
        List<String> ids = new ArrayList<String>();
        for (JsonElement e : JsonParser.parseReader(new FileReader("stubs/feed/data/items.json")).getAsJsonArray()) {
            JsonObject item = e.getAsJsonObject();
            String id = item.get("id").getAsString();
            if (section != null) {
                if (item.has("_filed") && item.getAsJsonArray("_filed").toString().contains("\"" + section + "\"")) {
                    ids.add(id);
                }
            } else if (item.get("type").getAsString().equals("business")) {
                String text = (item.get("title").getAsString() + " " + item.get("description").getAsString()).toLowerCase(Locale.US);
                if (category != null ? item.get("_categories").toString().contains("\"" + category + "\"") : text.contains(word)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }
}
