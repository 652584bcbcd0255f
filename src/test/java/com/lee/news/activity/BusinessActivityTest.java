/*
 * Runs BusinessActivity for the config's Businesses section under Robolectric, with the local
 * FeedServer. It compares what the list shows with ids that dataIds works out directly from the
 * feed's items.json. setUp starts the server, sets a connected Wi-Fi network, launches the
 * activity through the section's own intent and waits for the progress view to go away, so every
 * test starts from the loaded offers. Searches and quick-search buttons go through the same wait.
 * The tests switch the shadow network off and on to reach the offline branch, and tearDown closes
 * all activities so the next test starts fresh.
 */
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
import android.view.ViewGroup;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The business screen against the feed stand-in; expected items come from its data file. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class BusinessActivityTest {

    /**
     * setUp sets these again for every test; list is the content_list view, whose adapter holds
     * either the offers or the search results.
     */
    private NewsApplication app;
    private BusinessActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        FeedServer.ensureStarted();
        app = (NewsApplication) RuntimeEnvironment.getApplication();
        // the host's connectivity starts with no connected network
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // Launching through the config's createLaunchIntent gives the activity exactly the extras
        // that the Businesses section supplies in the app.
        Intent launch = app.getTnConfigData().getContentSourceByTitle("Businesses").createLaunchIntent(app);
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // first load is already under way when it returns.
        activity = Robolectric.buildActivity(BusinessActivity.class, launch).setup().get();
        list = (ListView) activity.findViewById(R.id.content_list);
        // The load finishes asynchronously. The progress view turning GONE is the only signal, and
        // the wait gives up after 60 seconds.
        Host.waitFor(() -> vis(R.id.progress) == View.GONE, 60000);
    }

    @After
    public void tearDown() {
        Host.closeActivities();
    }

    @Test
    public void offersLoadBesideTheQuickSearchesAndAListedBusinessOpens() throws Exception {
        // Offers are items of any type whose "_filed" array holds "offers", in data order, and the
        // list must match that order exactly.
        List<String> offers = dataIds(null, "_filed", "offers");
        assertEquals(offers, listedIds());
        assertEquals(View.VISIBLE, vis(R.id.content_list));
        assertEquals(View.VISIBLE, vis(R.id.featured));
        assertEquals(" Local Offers and Events", text(R.id.search_banner));

        // five offers: the ad in the stack sits after the fourth, and has no item
        assertEquals(offers.size() + 1, list.getAdapter().getCount());
        // A null item at position 4 shows that the adapter counts the ad row but has no content
        // behind it, so later items are shifted down by one.
        assertNull(list.getAdapter().getItem(4));
        View ad = list.getAdapter().getView(4, null, list).findViewById(R.id.ad_view);
        assertTrue(((ViewGroup) ad).getChildAt(0) instanceof PublisherAdView);

        // With five offers and one ad the count is 6, so the last index, 5, holds the fifth offer
        // despite the shift.
        int last = list.getAdapter().getCount() - 1;
        BloxContent business = (BloxContent) list.getAdapter().getItem(last);
        assertEquals(offers.get(offers.size() - 1), business.getId());
        // A click on a business starts ContentPagerActivity with that item passed as the
        // serializable extra currentContentItem.
        list.performItemClick(null, last, last);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentPagerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(business.getId(), ((BloxContent) opened.getSerializableExtra("currentContentItem")).getId());
    }

    @Test
    public void placesSearchListsOnlyMatchingBusinessesAndNeedsTheNetwork() throws Exception {
        search("Repair");
        // Expected matches are business items whose lowercased title, description and body contain
        // "repair".
        List<String> expected = dataIds("business", null, "repair");
        // a business of another zip area (Omaha's 681) is not near 68508
        assertTrue(expected.remove("biz-008"));
        // At least two ids must be left after the removal, so that the order check below means
        // something.
        assertTrue(expected.size() > 1);
        assertEquals(expected, listedIds());
        assertEquals(" Places near 68508", text(R.id.search_banner));
        assertEquals(View.GONE, vis(R.id.featured));

        // A search with no matches hides the list and shows the no-results string in
        // loading_message.
        search("nosuchword");
        assertEquals(View.GONE, vis(R.id.content_list));
        assertEquals(app.getString(R.string.search_no_results), text(R.id.loading_message));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the search stops before any request. The no-internet message
        // shows, the quick-search table comes back and the list stays hidden.
        shadowOf(cm).setActiveNetworkInfo(null);
        search("Repair");
        assertEquals(View.VISIBLE, vis(R.id.loading_message));
        assertEquals(app.getString(R.string.no_internet), text(R.id.loading_message));
        assertEquals(View.VISIBLE, vis(R.id.featured));
        assertEquals(View.GONE, vis(R.id.content_list));

        // cancel goes back to the offers
        shadowOf(cm).setActiveNetworkInfo(network);
        // The network is restored before cancel because cancel reloads the offers. The wait then
        // covers that reload, and the search box must end up empty.
        activity.findViewById(R.id.search_cancel).performClick();
        Host.waitFor(() -> vis(R.id.progress) == View.GONE, 60000);
        assertEquals(dataIds(null, "_filed", "offers"), listedIds());
        assertEquals("", text(R.id.search));
    }

    @Test
    public void eachQuickSearchListsItsCategoryOrOpensItsPage() throws Exception {
        List<TNConfig.TNQuickSearch> searches = app.getTnConfigData().getQuickSearches();
        // Buttons sit only at the even child indices of each table row. Collected row by row, they
        // follow the config's quick-search order, one button per search.
        TableLayout featured = (TableLayout) activity.findViewById(R.id.featured);
        List<View> buttons = new ArrayList<View>();
        for (int r = 0; r < featured.getChildCount(); r++) {
            TableRow row = (TableRow) featured.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c += 2) {
                assertTrue(row.getChildAt(c) instanceof ImageButton);
                buttons.add(row.getChildAt(c));
            }
        }
        assertEquals(searches.size(), buttons.size());

        // Quick searches that are not business searches load their page into this WebView instead
        // of the list.
        WebView offerView = (WebView) activity.findViewById(R.id.offers_web);
        for (int i = 0; i < searches.size(); i++) {
            TNConfig.TNQuickSearch search = searches.get(i);
            buttons.get(i).performClick();
            assertEquals(" " + search.getTitle(), text(R.id.search_banner));
            // Business searches ask the feed and fill the list, while the other types load a page
            // into offers_web.
            if (search.getType() == TNConfig.TNQuickSearchType.BUSINESS_SEARCH) {
                Host.waitFor(() -> vis(R.id.progress) == View.GONE, 60000);
                // The category is whatever follows "category=" in the URL; a URL ending in
                // category=dining gives "dining". The expected ids are then business items whose
                // "_categories" array holds that exact quoted value.
                String category = search.getUrl(app).replaceAll(".*category=", "");
                List<String> expected = dataIds("business", "_categories", category);
                assertTrue(expected.size() > 0);
                assertEquals(expected, listedIds());
                assertEquals(View.VISIBLE, vis(R.id.content_list));
            } else {
                // The WebView never finishes loading by itself under Robolectric. The progress
                // view therefore stays visible until onPageFinished is called by hand through the
                // shadow's client, after which the offers view shows and the list hides.
                assertEquals(View.VISIBLE, vis(R.id.progress));
                assertEquals(search.getUrl(app), shadowOf(offerView).getLastLoadedUrl());
                shadowOf(offerView).getWebViewClient().onPageFinished(offerView, search.getUrl(app));
                assertEquals(View.GONE, vis(R.id.progress));
                assertEquals(View.VISIBLE, vis(R.id.offers));
                assertEquals(View.GONE, vis(R.id.content_list));
            }
        }
    }

    /**
     * Types the words, presses search and waits for progress to clear; the helper serves matching,
     * empty and offline searches alike.
     */
    private void search(String words) {
        ((EditText) activity.findViewById(R.id.search)).setText(words);
        activity.findViewById(R.id.search_button).performClick();
        Host.waitFor(() -> vis(R.id.progress) == View.GONE, 60000);
    }

    private int vis(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * getContentList holds only content items, not the ad row, so these ids line up with the ids
     * from the data file.
     */
    private List<String> listedIds() {
        List<String> ids = new ArrayList<String>();
        for (BaseContent content : ((BloxContentListAdapter) list.getAdapter()).getContentList()) {
            ids.add(((BloxContent) content).getId());
        }
        return ids;
    }

    /** Ids, in data order, of the items of type (null: any) whose key array holds value, or (key null) whose text does. */
    static List<String> dataIds(String type, String key, String value) throws Exception {
        List<String> ids = new ArrayList<String>();
        // The data file is read again on every call through a path relative to the working
        // directory, so the tests must run from the project root.
        for (JsonElement e : JsonParser.parseReader(new FileReader("stubs/feed/data/items.json")).getAsJsonArray()) {
            JsonObject item = e.getAsJsonObject();
            // When a key is given, that field is turned into its JSON text, such as
            // ["offers","x"]. Searching for the value inside quotes means "offers" cannot match a
            // longer entry. A missing key gives the text "null". Without a key, the title,
            // description and body are joined and lowercased, so the value passed in must be
            // lowercase.
            String text = key != null ? String.valueOf(item.get(key))
                    : (item.get("title") + " " + item.get("description") + " " + item.get("body")).toLowerCase(Locale.US);
            // A null type accepts items of every type. Otherwise the item's "type" must equal it
            // exactly, and ids are added in file order.
            if ((type == null || type.equals(item.get("type").getAsString()))
                    && text.contains(key != null ? "\"" + value + "\"" : value)) {
                ids.add(item.get("id").getAsString());
            }
        }
        return ids;
    }
}
