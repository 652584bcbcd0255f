/*
 * Builds the HTML page for one calendar event from its fields, formats its time line, and fills
 * the menu with intents for the device calendar and contacts. getEvent reads the event from the
 * fragment's arguments on first use and caches it in the inherited item field. The content, menu
 * and tracking methods all share that cached event. A section with no non-empty lines is left out,
 * and every plain field is HTML-escaped, while the body is inserted as it is.
 */
package com.lee.news.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.lee.news.R;
import com.lee.news.model.BloxContent;
import com.lee.news.model.CalendarEvent;
import com.lee.news.sync.BloxSyncService;
import com.lee.util.DateHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Displays a single calendar event passed in the "item" argument: its time, schedule, venue, cost
 * and contact. The menu adds the event to the device's calendar and its contact to the contacts.
 */
public class CalendarEventFragment extends BloxDisplayItemFragment {
    /**
     * The event travels as a Serializable argument, so it survives when the fragment is recreated.
     */
    public static CalendarEventFragment newInstance(CalendarEvent item) {
        CalendarEventFragment fragment = new CalendarEventFragment();
        Bundle args = new Bundle();
        args.putSerializable("item", item);
        fragment.setArguments(args);
        return fragment;
    }

    private CalendarEvent getEvent() {
        // Fills the inherited item field on the first call, and later calls reuse it.
        if (item == null) {
            item = getItem();
        }
        return (CalendarEvent) item;
    }

    /**
     * Like an article's page, a refresh syncs the event's comments.
     */
    @Override
    protected void onRefresh(boolean manualRefresh) {
        // Sends BloxSyncService the comments-sync action, this fragment's itemId and the
        // manual-sync flag set to true.
        Intent intent = new Intent(getActivity(), BloxSyncService.class);
        intent.setAction(BloxSyncService.ACTION_SYNC_CALENDAR_ITEM_COMMENTS);
        intent.putExtra(BloxSyncService.EXTRA_ITEM_ID, itemId);
        intent.putExtra(BloxSyncService.EXTRA_MANUAL_SYNC, true);
        getActivity().startService(intent);
    }

    @Override
    protected String getItemContent() {
        CalendarEvent event = getEvent();
        StringBuilder html = new StringBuilder();

        if (!TextUtils.isEmpty(event.getSchedule())) {
            html.append("<p class=\"schedule\">").append(TextUtils.htmlEncode(event.getSchedule())).append("</p>");
        }

        StringBuilder venue = new StringBuilder();
        appendLine(venue, event.getVenue_name());
        appendLine(venue, event.getVenue_address());
        // City and state are joined with a comma, then the zip with a space, as in "city, state
        // zip". An empty part is dropped together with its separator, and appendLine skips a null
        // result.
        String place = join(join(event.getVenue_city(), event.getVenue_state(), ", "), event.getVenue_zip(), " ");
        appendLine(venue, place);
        // Adds nothing when every venue line was empty, so no bare heading appears.
        appendSection(html, "Venue", venue);

        StringBuilder cost = new StringBuilder();
        appendLine(cost, event.getCost());
        appendSection(html, "Cost", cost);

        StringBuilder contact = new StringBuilder();
        appendLine(contact, event.getContact_name());
        appendLine(contact, event.getContact_phone());
        appendLine(contact, event.getContact_email());
        appendSection(html, "Contact", contact);

        if (!TextUtils.isEmpty(event.getWebsite())) {
            // Encoded once and used for both the link target and its text, so a quote in the URL
            // is escaped inside the href attribute.
            String website = TextUtils.htmlEncode(event.getWebsite());
            html.append("<p><a href=\"").append(website).append("\">").append(website).append("</a></p>");
        }

        // The description comes from the feed as HTML, like an article body.
        if (!TextUtils.isEmpty(event.getBody())) {
            html.append(event.getBody());
        }
        return html.toString();
    }

    /**
     * "When: Sat, 7 Jun 2014 7:30 PM to 9:00 PM", or the day and "All Day".
     */
    @Override
    protected StringBuffer generateTimeStringForItem(BloxContent item) {
        CalendarEvent event = (CalendarEvent) item;
        StringBuffer timeString = new StringBuffer();
        if (event.getStartTime() != null) {
            // The formats are built on each call with Locale.US, so day and month names are in
            // English whatever the device language.
            SimpleDateFormat dayFormat = new SimpleDateFormat("EEE, d MMM yyyy", Locale.US);
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
            timeString.append("When: ").append(dayFormat.format(event.getStartTime()));
            // Both times are turned into whole seconds for DateHelper.isAllDay, and an event with
            // no end time is never treated as all day.
            if (event.getEndtime() != null && DateHelper.isAllDay((int) (event.getStartTime().getTime() / 1000L),
                    (int) (event.getEndtime().getTime() / 1000L))) {
                timeString.append(", All Day");
            } else {
                timeString.append(" ").append(timeFormat.format(event.getStartTime()));
                // With no end, or an end that is not after the start, only the start time follows
                // the day, as in "When: day 7:30 PM".
                if (event.getEndtime() != null && event.getEndtime().after(event.getStartTime())) {
                    timeString.append(" to ");
                    // An event ending on a later day names that day too.
                    if (!dayFormat.format(event.getEndtime()).equals(dayFormat.format(event.getStartTime()))) {
                        timeString.append(dayFormat.format(event.getEndtime())).append(" ");
                    }
                    timeString.append(timeFormat.format(event.getEndtime()));
                }
            }
        }
        return timeString;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        CalendarEvent event = getEvent();

        // The reading list holds articles only.
        menu.removeItem(R.id.menu_download);

        // setIntent makes the item launch this intent when nothing else handles the selection.
        menu.findItem(R.id.menu_event).setIntent(createCalendarIntent(event));

        Intent contactIntent = createContactIntent(event);
        if (contactIntent != null) {
            menu.findItem(R.id.menu_contact).setIntent(contactIntent);
        } else {
            // An event with no contact fields gets no contact item, rather than an empty
            // new-contact screen.
            menu.removeItem(R.id.menu_contact);
        }
    }

    /**
     * Opens the device calendar's new-event screen filled in with this event.
     */
    private static Intent createCalendarIntent(CalendarEvent event) {
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, event.getTitle());
        if (event.getStartTime() != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartTime().getTime());
        }
        if (event.getEndtime() != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndtime().getTime());
        }
        // The address and city are joined with a comma, and the venue name goes in front, as in
        // "Hall, address, city". The result is null when all three are empty, and then no location
        // extra is sent.
        String location = join(event.getVenue_name(), join(event.getVenue_address(), event.getVenue_city(), ", "), ", ");
        if (location != null) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        }
        if (!TextUtils.isEmpty(event.getSchedule())) {
            intent.putExtra(CalendarContract.Events.DESCRIPTION, event.getSchedule());
        }
        return intent;
    }

    /**
     * Opens the device's new-contact screen filled in with the event's contact, or null when the
     * event names none.
     */
    private static Intent createContactIntent(CalendarEvent event) {
        if (TextUtils.isEmpty(event.getContact_name()) && TextUtils.isEmpty(event.getContact_phone())
                && TextUtils.isEmpty(event.getContact_email())) {
            return null;
        }
        // Each extra is added only when it is non-empty, so the contacts screen leaves the missing
        // fields blank.
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION)
                .setType(ContactsContract.RawContacts.CONTENT_TYPE);
        if (!TextUtils.isEmpty(event.getContact_name())) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, event.getContact_name());
        }
        if (!TextUtils.isEmpty(event.getContact_phone())) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, event.getContact_phone());
        }
        if (!TextUtils.isEmpty(event.getContact_email())) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, event.getContact_email());
        }
        return intent;
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // Tracks a view each time the fragment becomes visible, not once per creation.
        trackView();
    }

    @Override
    protected void trackView() {
        super.trackView();
        // Records the event itself after the base class has tracked the view.
        tracker.track(getEvent());
    }

    private static void appendLine(StringBuilder lines, String text) {
        if (!TextUtils.isEmpty(text)) {
            // A break goes only between lines, so a single line has no leading break.
            if (lines.length() > 0) {
                lines.append("<br/>");
            }
            lines.append(TextUtils.htmlEncode(text));
        }
    }

    private static void appendSection(StringBuilder html, String heading, StringBuilder lines) {
        if (lines.length() > 0) {
            // The heading is written as it is and callers pass fixed words; appendLine has already
            // escaped the lines.
            html.append("<p><b>").append(heading).append(":</b><br/>").append(lines).append("</p>");
        }
    }

    /**
     * The non-empty ones of a and b, joined by the separator; null when both are empty.
     */
    private static String join(String a, String b, String separator) {
        // For example, join("", "b", ", ") gives "b", join("a", null, ", ") gives "a", and
        // join("a", "b", ", ") gives "a, b".
        if (TextUtils.isEmpty(a)) {
            return TextUtils.isEmpty(b) ? null : b;
        }
        return TextUtils.isEmpty(b) ? a : a + separator + b;
    }
}
