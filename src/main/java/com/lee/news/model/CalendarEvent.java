/*
 * A calendar event that adds end time, schedule, body, cost, venue and contact fields to the
 * shared feed fields. Section names are loaded lazily. An event built with a data source asks it
 * to fill the list on the first getSections call. An event built without one, or after
 * deserialization (the source is transient), just gets an empty list unless setSections was
 * called.
 */
package com.lee.news.model;

import com.lee.news.db.CalendarEventsDataSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A calendar event with its venue and contact. An event read from the calendar database loads its
 * section names from there the first time getSections() is called.
 */
public class CalendarEvent extends BloxContent implements Serializable {

	private static final long serialVersionUID = 8412964451392735077L;

	/**
	 * Set only for events read from the database; not written out with the event.
	 */
	private transient CalendarEventsDataSource dataSource;

	private Date endtime;
	private Date last_updated;
	private int duration_seconds;
	private String schedule;
	private String body;
	private String website;
	private String cost;
	private String venue_uuid;
	private String venue_logo;
	private String venue_name;
	private String venue_url;
	private String venue_address;
	private String venue_city;
	private String venue_state;
	private String venue_zip;
	private String venue_latitude;
	private String venue_longitude;
	private String contact_name;
	private String contact_phone;
	private String contact_email;
	/**
	 * Null means not loaded yet; getSections fills it on first use.
	 */
	private ArrayList<String> sections;

	/**
	 * Leaves dataSource null, so getSections gives an empty list unless setSections supplies one.
	 */
	public CalendarEvent() {
	}

	public CalendarEvent(CalendarEventsDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public Date getEndtime() {
		return endtime;
	}

	public void setEndtime(Date endtime) {
		this.endtime = endtime;
	}

	public Date getLast_updated() {
		return last_updated;
	}

	public void setLast_updated(Date last_updated) {
		this.last_updated = last_updated;
	}

	public int getDuration_seconds() {
		return duration_seconds;
	}

	public void setDuration_seconds(int duration_seconds) {
		this.duration_seconds = duration_seconds;
	}

	public String getSchedule() {
		return schedule;
	}

	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getCost() {
		return cost;
	}

	public void setCost(String cost) {
		this.cost = cost;
	}

	public String getVenue_uuid() {
		return venue_uuid;
	}

	public void setVenue_uuid(String venue_uuid) {
		this.venue_uuid = venue_uuid;
	}

	public String getVenue_logo() {
		return venue_logo;
	}

	public void setVenue_logo(String venue_logo) {
		this.venue_logo = venue_logo;
	}

	public String getVenue_name() {
		return venue_name;
	}

	public void setVenue_name(String venue_name) {
		this.venue_name = venue_name;
	}

	public String getVenue_url() {
		return venue_url;
	}

	public void setVenue_url(String venue_url) {
		this.venue_url = venue_url;
	}

	public String getVenue_address() {
		return venue_address;
	}

	public void setVenue_address(String venue_address) {
		this.venue_address = venue_address;
	}

	public String getVenue_city() {
		return venue_city;
	}

	public void setVenue_city(String venue_city) {
		this.venue_city = venue_city;
	}

	public String getVenue_state() {
		return venue_state;
	}

	public void setVenue_state(String venue_state) {
		this.venue_state = venue_state;
	}

	public String getVenue_zip() {
		return venue_zip;
	}

	public void setVenue_zip(String venue_zip) {
		this.venue_zip = venue_zip;
	}

	public String getVenue_latitude() {
		return venue_latitude;
	}

	public void setVenue_latitude(String venue_latitude) {
		this.venue_latitude = venue_latitude;
	}

	public String getVenue_longitude() {
		return venue_longitude;
	}

	public void setVenue_longitude(String venue_longitude) {
		this.venue_longitude = venue_longitude;
	}

	public String getContact_name() {
		return contact_name;
	}

	public void setContact_name(String contact_name) {
		this.contact_name = contact_name;
	}

	public String getContact_phone() {
		return contact_phone;
	}

	public void setContact_phone(String contact_phone) {
		this.contact_phone = contact_phone;
	}

	public String getContact_email() {
		return contact_email;
	}

	public void setContact_email(String contact_email) {
		this.contact_email = contact_email;
	}

	/**
	 * Never null. The first call on an event from the database fills the list from its section rows.
	 */
	public ArrayList<String> getSections() {
		if (sections == null) {
			// Assigned before the data source is called, so a getSections call made during loading
			// returns this list instead of loading again.
			sections = new ArrayList<String>();
			if (dataSource != null) {
				// Runs at most once per null list; the source is expected to fill this event's
				// sections.
				dataSource.populateSectionsForEvent(this);
			}
		}
		return sections;
	}

	public void setSections(ArrayList<String> sections) {
		// The given list is stored as is, not copied; passing null makes the next getSections
		// build and load a new list.
		this.sections = sections;
	}
}
