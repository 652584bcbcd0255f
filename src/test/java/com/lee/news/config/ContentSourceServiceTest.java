/*
 * Drives ContentSourceService through its flags for the Local source and compares its answers with
 * what ContentDataFileMarshaller holds on disk. Calling init and then getInstance gives a fresh
 * service. This happens once at the start and again to act as a new app start where only the disk
 * copy remains. The order of steps matters, because each relies on the memory and disk state the
 * one before left.
 */
package com.lee.news.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lee.news.NewsApplication;
import com.lee.news.R;
import com.lee.news.io.ContentDataFileMarshaller;
import com.lee.news.model.Article;
import com.lee.news.model.BaseContent;
import com.lee.news.model.BloxContent;
import com.lee.news.model.CalendarEvent;
import com.lee.news.model.ContentSourceData;
import com.lee.news.model.ImageGallery;
import com.lee.news.model.Link;
import com.lee.news.model.YouTubeVideo;

import feedserver.FeedServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * ContentSourceService with the content loader and the disk copy, against the feed stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentSourceServiceTest {

    /**
     * CACHED asks only for kept data and FORCE for a remote fetch; the two combine with bitwise
     * or.
     */
    private static final int CACHED = ContentSourceService.FLAG_CACHED_DATA;
    private static final int FORCE = ContentSourceService.FLAG_FORCE_REMOTE_FETCH;
    /**
     * The ids the server's Local feed returns, in feed order.
     */
    private static final List<String> LOCAL = Arrays.asList(
            "loc-001", "loc-002", "loc-003", "loc-004", "loc-005", "loc-006", "loc-007", "loc-008");

    private NewsApplication app;
    private TNConfig.TNNavContentSource local;

    @Before
    public void setUp() {
        FeedServer.ensureStarted();
        app = (NewsApplication) RuntimeEnvironment.getApplication();
        local = app.getTnConfigData().getContentSourceByTitle("Local");
    }

    @Test
    public void servesFreshStaleAndDiskCopiesAsItsFlagsSay() {
        ContentSourceService.init(app);
        ContentSourceService service = ContentSourceService.getInstance();
        ContentDataFileMarshaller disk = new ContentDataFileMarshaller(app);

        // Cached only, with nothing in memory or on disk: an empty list, no fetch.
        assertTrue(service.getDataForContentSource(local, CACHED).getContent().isEmpty());
        assertNull(disk.load(local));

        // Default: fetched, kept in memory and written to disk.
        ContentSourceData fresh = service.getDataForContentSource(local);
        assertEquals(LOCAL, ids(fresh));
        List<? extends BaseContent> items = fresh.getContent();
        // The image URL joins the server base with the item's image id and the requested version,
        // here 300.
        assertEquals(FeedServer.BASE + "images/img-loc-001-a-300.png", ((Article) items.get(0)).getFirstArticleImageUrlWithVersion("300"));
        assertEquals(4, ((ImageGallery) items.get(1)).getImages().size());
        assertEquals("M7lc1UVf-VE", ((YouTubeVideo) items.get(2)).getVideoID());
        assertTrue(items.get(3) instanceof Link);
        assertEquals("Market Square", ((CalendarEvent) items.get(5)).getVenue_name());
        // The same instance comes back, so a cached request after a fetch is served from memory.
        assertSame(fresh, service.getDataForContentSource(local, CACHED));
        assertEquals(LOCAL, ids(disk.load(local)));

        // Forced: fetched again although the copy is fresh.
        assertNotSame(fresh, service.getDataForContentSource(local, CACHED | FORCE));

        // A new start finds a stale disk copy: cached only serves it as it is, default refetches.
        Article saved = new Article();
        saved.setId("saved-1");
        // A timestamp at the epoch makes the saved copy older than any freshness limit, so the
        // default call below treats it as stale.
        disk.save(local, new ContentSourceData(new Date(0), Collections.singletonList(saved)));
        ContentSourceService.init(app);
        service = ContentSourceService.getInstance();
        // Asking twice shows that a cached-only read of the stale copy leaves it in place instead
        // of replacing it with fetched data.
        for (int i = 0; i < 2; i++) {
            assertEquals(Collections.singletonList("saved-1"), ids(service.getDataForContentSource(local, CACHED)));
        }
        assertEquals(LOCAL, ids(service.getDataForContentSource(local)));
    }

    /**
     * Collects ids in list order; every item must be a BloxContent or the cast fails.
     */
    private static List<String> ids(ContentSourceData data) {
        List<String> ids = new ArrayList<>();
        for (BaseContent item : data.getContent()) {
            ids.add(((BloxContent) item).getId());
        }
        return ids;
    }
}
