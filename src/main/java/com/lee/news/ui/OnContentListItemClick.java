/*
 * Opens ContentPagerActivity for a tapped content row. Articles, links, galleries and videos send
 * the item itself plus a content source name when one is set. Calendar events send only their id
 * with the data request, and only when that request was given to the constructor; other taps do
 * nothing.
 */
package com.lee.news.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.lee.news.activity.ContentPagerActivity;
import com.lee.news.db.BloxDataRequest;
import com.lee.news.model.Article;
import com.lee.news.model.BaseContent;
import com.lee.news.model.CalendarEvent;
import com.lee.news.model.ImageGallery;
import com.lee.news.model.Link;
import com.lee.news.model.YouTubeVideo;

public class OnContentListItemClick implements AdapterView.OnItemClickListener{
    private Context context;
    private BloxDataRequest dataRequest = null;
    private String contentSourceName;

    public OnContentListItemClick(Context context) {
        // An empty name means no contentSourceName extra is added.
        this(context, "");
    }

    public OnContentListItemClick(Context context, String contentSourceName) {
        this.context = context;
        this.contentSourceName = contentSourceName;
    }

    /**
     * Leaves contentSourceName null, which the empty check in onItemClick also handles.
     */
    public OnContentListItemClick(Context context, BloxDataRequest dataRequest) {
        this.context = context;
        this.dataRequest = dataRequest;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null item, such as the header and ad rows of the header-and-ad adapter return, matches
        // no branch, so the tap is ignored.
        BaseContent content = (BaseContent)parent.getAdapter().getItem(position);

        if(content instanceof Article || content instanceof Link || content instanceof ImageGallery || content instanceof YouTubeVideo) {
            Intent intent = new Intent(context, ContentPagerActivity.class);
            intent.putExtra("currentContentItem", content);
            if(contentSourceName != null && !contentSourceName.isEmpty()) {
                intent.putExtra("contentSourceName", contentSourceName);
            }
            context.startActivity(intent);
        } else if(content instanceof CalendarEvent) {
            // Listeners built without a data request ignore calendar event taps.
            if(dataRequest != null) {
                Intent intent = new Intent(context, ContentPagerActivity.class);
                intent.putExtra("currentItemId", ((CalendarEvent) content).getId());
                intent.putExtra("dataRequest", dataRequest);
                context.startActivity(intent);
            }
        }
    }
}
