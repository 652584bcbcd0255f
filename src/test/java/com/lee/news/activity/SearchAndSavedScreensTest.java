/*
 * Opens the side-menu screens from the launch intents their content sources build, then checks
 * what each one shows. Search results are read from the list's cursors, the reading list from what
 * the file marshaller saved, and each info screen by the web page it loads. tearDown closes every
 * activity, so a later test starts without screens left open.
 */
package com.lee.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.news.Host;
import com.lee.news.NewsApplication;
import com.lee.news.R;
import com.lee.news.io.ArticleFileMarshaller;
import com.lee.news.model.Article;

import feedserver.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Article search, the reading list, and the deals and statistics pages, reached as the side menu
 * launches them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class SearchAndSavedScreensTest {

    /**
     * The application as Robolectric creates it, used for its config data and as the context of
     * every intent and marshaller.
     */
    private NewsApplication app;

    @Before
    public void setUp() throws Exception {
        FeedServer.ensureStarted();
        app = (NewsApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Host.closeActivities();
    }

    @Test
    public void articleSearchListsTheMatchingStoriesOrSaysThereAreNone() throws Exception {
        SearchActivity form = Robolectric.buildActivity(SearchActivity.class,
                launch("Search")).setup().get();
        ((EditText) form.findViewById(R.id.search)).setText(" School ");
        form.findViewById(R.id.search_button).performClick();
        // The form does not search itself; it starts a new SearchActivity carrying the trimmed
        // query, and that intent is launched by hand to get the results screen.
        Intent results = shadowOf(form).getNextStartedActivity();
        assertEquals("School", results.getStringExtra(SearchManager.QUERY));

        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, results).setup().get();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // dataIds gives the ids the server holds for the term in the order the list must show
        // them; more than one is required so that the order check means something.
        List<String> expected = BusinessActivityTest.dataIds("article", null, "school");
        assertTrue(expected.size() > 1);
        // Position 0 is the "Results for" header, so a complete list has one row more than the
        // expected ids, and the loop below starts at 1 for the same reason.
        Host.waitFor(() -> list.getCount() == expected.size() + 1, 60000);
        List<String> listed = new ArrayList<String>();
        for (int i = 1; i < list.getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            listed.add(row.getString(row.getColumnIndexOrThrow("id")));
        }
        assertEquals(expected, listed);
        assertEquals("Results for \"School\"", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        // a search that finds nothing says so instead of loading on
        Intent none = new Intent(app, SearchActivity.class).putExtra(SearchManager.QUERY, "nosuchword");
        final SearchActivity empty = Robolectric.buildActivity(SearchActivity.class, none).setup().get();
        final ListView emptyList = (ListView) empty.findViewById(android.R.id.list);
        // The empty view shows once the query returns no rows; the settle then confirms that
        // nothing hides it again afterwards.
        Host.waitFor(() -> emptyList.getEmptyView() != null && emptyList.getEmptyView().isShown(), 60000);
        Host.settle(500);
        assertTrue(emptyList.getEmptyView().isShown());
        assertEquals(app.getString(R.string.search_no_results), ((TextView) emptyList.getEmptyView()).getText().toString());
    }

    @Test
    public void readingListShowsTheSavedArticlesAndOpensOne() {
        ArticleFileMarshaller marshaller = new ArticleFileMarshaller(app);
        Article older = article("saved-1", "Older saved story");
        Article newer = article("saved-2", "Newer saved story");
        // Only the older article is on disk when the screen opens, so the first count is 1.
        marshaller.save(Arrays.asList(older));

        ActivityController<DownloadsActivity> controller = Robolectric.buildActivity(DownloadsActivity.class,
                launch("Reading List")).setup();
        DownloadsActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());

        // an article saved meanwhile shows on return, newest first
        marshaller.save(Arrays.asList(newer, older));
        // Pausing and resuming act as leaving and returning; the second save is seen only because
        // the list reloads on resume.
        controller.pause().resume();
        Host.settle(100);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Newer saved story", ((TextView) row.findViewById(R.id.headline)).getText().toString());

        // Position 1 holds the older article because the newer one sorts first; the pager opened
        // for it receives that single article and so has one page.
        list.performItemClick(null, 1, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentPagerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(older, opened.getSerializableExtra("currentContentItem"));
        ContentPagerActivity pager = Robolectric.buildActivity(ContentPagerActivity.class, opened).setup().get();
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void dealsAndStatisticsShowTheirPages() {
        DealsActivity deals = Robolectric.buildActivity(DealsActivity.class,
                launch("Deals")).setup().get();
        assertEquals("http://localhost:8089/pages/deals.html", loadedUrl(deals));
        StatisticsActivity statistics = Robolectric.buildActivity(StatisticsActivity.class,
                launch("Statistics")).setup().get();
        assertEquals("http://localhost:8089/pages/statistics.html", loadedUrl(statistics));
    }

    /**
     * Walks down first children from the content fragment's root until it reaches a WebView; a
     * view on that chain that is neither a WebView nor a group fails the cast and so fails the
     * test.
     */
    private static String loadedUrl(NewsReaderSingleFragmentActivity activity) {
        View page = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        while (!(page instanceof WebView)) {
            page = ((ViewGroup) page).getChildAt(0);
        }
        return shadowOf((WebView) page).getLastLoadedUrl();
    }

    /**
     * Builds the intent from the content source with that title in the app's config, as the side
     * menu does.
     */
    private Intent launch(String title) {
        return app.getTnConfigData().getContentSourceByTitle(title).createLaunchIntent(app);
    }

    /**
     * A minimal article whose body just wraps the title, enough for the list row and the equality
     * check on the opened intent.
     */
    private static Article article(String id, String title) {
        Article article = new Article();
        article.setId(id);
        article.setTitle(title);
        article.setBody("<p>" + title + "</p>");
        return article;
    }
}
