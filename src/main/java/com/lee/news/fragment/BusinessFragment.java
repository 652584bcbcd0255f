package com.lee.news.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lee.analytics.events.UIViewEvent;
import com.lee.news.R;
import com.lee.news.config.TNConfig;
import com.lee.news.io.ContentSourceLoader;
import com.lee.news.model.BaseContent;
import com.lee.news.model.BloxContent;
import com.lee.news.ui.BloxContentListAdapter;
import com.lee.news.ui.OnContentListItemClick;

import java.util.List;

/**
 * Business screen: a table of quick searches from the config, a local offers list, a places search
 * by zip code, and quick searches that open a web page in the offers view.
 */
public class BusinessFragment extends NewsReaderBaseFragment {

	private TNConfig.TNNavContentSource offersContentSource;	
	private LinearLayout offers;
	private WebView offerView;
	private TableLayout featured;
	private String curSearchURL;
	private String zipCode;

	//Search-related members
	private EditText searchEditText;
	private Button searchButton;
	private Button cancelButton;
	private TextView searchBanner;

	//Other UI elements
	private LinearLayout progressBar;
	private TextView loadingMessage;

	//Content browse and navigation
	private BloxContentListAdapter listAdapter;
	private ListView listView;	

	//Async tasks
	private FetchContentAsyncTask fetchContentTask;
	private FetchSearchAsyncTask fetchSearchTask;
	
	public static BusinessFragment newInstance() {
		BusinessFragment f = new BusinessFragment();
		
		return f;
	}	

	@Override
	public void onVisible() {
		super.onVisible();
		tracker.track(new UIViewEvent(BusinessFragment.class, "/business"));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		return inflater.inflate(R.layout.fragment_business, container, false);

	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Keep the soft keyboard hidden.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		//Offers and other WebViews
		offers = (LinearLayout) view.findViewById(R.id.offers); //Offers, web view, featured, etc
		offerView = (WebView) view.findViewById(R.id.offers_web);
		featured = (TableLayout) view.findViewById(R.id.featured);
		//Search buttons
		searchEditText = (EditText) view.findViewById(R.id.search);
		searchButton = (Button) view.findViewById(R.id.search_button);
		cancelButton = (Button) view.findViewById(R.id.search_cancel);
		searchBanner = (TextView) view.findViewById(R.id.search_banner);

		//Other UI Elements
		progressBar = (LinearLayout) view.findViewById(R.id.progress);
		loadingMessage = (TextView) view.findViewById(R.id.loading_message);	

		//Native-content-related variables and containers
		listAdapter = new BloxContentListAdapter(getActivity());
		listView = (ListView) view.findViewById(R.id.content_list);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new OnContentListItemClick(getActivity()));		

		//Set up search and cancel buttons.
		searchButton.setOnClickListener(new SearchButtonClickListener());
		cancelButton.setOnClickListener(new CancelButtonClickListener());

		//Set up initial Offers view.
		offersContentSource = getApplication().getTnConfigData().getContentSourceByTitle("Offers");
		// Offer pages opened from WEB_PLAIN quick searches run with JavaScript on.
		offerView.getSettings().setJavaScriptEnabled(true);

		// Read zip code from resource.
		zipCode = getResources().getString(R.string.zip_code);

		// Build the default places search URL.
		curSearchURL = getResources().getString(R.string.feeder_prefix) + getResources().getString(R.string.places_search_postfix);
		// The regex "\\$ZIP" matches the literal "$ZIP" placeholder; an unescaped "$" would mean
		// end of input.
		curSearchURL = curSearchURL.replaceAll("\\$ZIP", zipCode);

		//Set up and reset.
		createTable();		
		// createTable must run first: reset shows the featured table it fills.
		reset();		

	}

	@Override
	public void onResume() {

		super.onResume();
		if (listAdapter != null) {
			listAdapter.resumeAd();	
		}
	}	

	@Override
	public void onPause() {

		if (listAdapter != null) {
			listAdapter.pauseAd();
		}
		super.onPause();		
	}

	@Override 
	public void onDestroy() {

		if (listAdapter != null) {
			listAdapter.destroyAd();
		}
		super.onDestroy();
	}

	/**
	 * Cancelling on stop means onPostExecute is never called for a cancelled task, so no results
	 * reach the views after the fragment stops.
	 */
	@Override
	public void onStop() {

		super.onStop();
		cancelTasks();		
	}

	/**
	 * Creates the table with links from the config file.
	 */
	private void createTable() {

		//Get the list of quick searches
		List<TNConfig.TNQuickSearch> searches = getApplication().getTnConfigData().getQuickSearches();

		TableRow curRow = null;
		int colIndex = 0;

		//Iterate through quick searches and manually add them to the appropriate row.
		for (int i=0; i < searches.size(); i++) {
			/*
			 * Start a new row every two items.
			 */
			if (colIndex == 0) {
				curRow = new TableRow(getActivity());
				curRow.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				featured.addView(curRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			TNConfig.TNQuickSearch curSearch = searches.get(i);                
			//Add the button, tagged with its index in the quick search list.
			ImageButton newButton = new ImageButton(getActivity());
			newButton.setBackgroundResource(curSearch.getIconId());		
			// The tag is the index into getQuickSearches(); both click listeners parse it back and
			// fetch that list again, so its order must not change after the table is built.
			newButton.setTag(Integer.valueOf(i));
			// Attach a different OnClickListener based on the type of Quick Search item.
			if (curSearch.getType() == TNConfig.TNQuickSearchType.BUSINESS_SEARCH) {
				newButton.setOnClickListener(new BusinessSearchButtonClickListener());
			}
			else if (curSearch.getType() == TNConfig.TNQuickSearchType.WEB_PLAIN) {
				newButton.setOnClickListener(new WebViewButtonClickListener());
			}				
			curRow.addView(newButton);

			//Add the title text
			TextView newText = new TextView(getActivity());
			newText.setText(" " + curSearch.getTitle());
			newText.setGravity(Gravity.CENTER_VERTICAL);
			// The height is in pixels, not dp.
			newText.setHeight(60);
			curRow.addView(newText);						

			//Increment colIndex and mod by 2 to indicate number of columns.
			colIndex++;
			// colIndex alternates 0, 1, 0, so each row holds two searches (a button and a title
			// each, four views). For example, 5 searches give 3 rows, the last with one search.
			colIndex %= 2; //Now contains any same column - 0 or 1 for respective columns.

		}		

	}

	/**
	 * Calls ContentSourceLoader to fetch content from the given content source's URL.
	 */
	private void setSelectedContentSource(TNConfig.TNNavContentSource contentSource) {


		if (isNetworkAvailable()) {
			// Only one fetch or search runs at a time; each new request cancels the previous one
			// and clears its field.
			cancelTasks();
			fetchContentTask = new FetchContentAsyncTask();
			fetchContentTask.execute(contentSource.getUrl(getActivity()), contentSource.getTitle());	
		}

		// The source is tracked even when there is no network and nothing is fetched.
		tracker.track(contentSource);

	}

	/**
	 * Cancels feeder fetch and search async tasks
	 */
	private void cancelTasks() {

		//Cancel any existing content fetches
		if (fetchContentTask != null) {
			fetchContentTask.cancel(true);
			fetchContentTask = null;
		}
		//Cancel any ongoing searches
		if (fetchSearchTask != null) {
			fetchSearchTask.cancel(true);
			fetchSearchTask = null;
		}
	}

	/**
	 * Sets the data of the list adapter and notifies data set change.  
	 * @param contentList The content list to be set to the list adapter.
	 * @param hide whether to hide all other views before showing the list
	 */
	private void displayContent(List<? extends BaseContent> contentList, boolean hide) {	

		listAdapter.setContentList(contentList);
		listAdapter.notifyDataSetChanged();
		// An empty result shows the no-results message with the quick search table instead of an
		// empty list.
		if (listAdapter.getContentList().size() == 0) {
			displayMessage(getString(R.string.search_no_results));
		} else {
			// With hide false (the offers list), the views that reset made visible stay shown
			// beside the list; only the progress bar goes.
			if (hide) {
				hideAll();
			} else {
				progressBar.setVisibility(View.GONE);
			}
			listView.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * Display only the quick search table and the message.
	 */
	private void displayMessage(String message) {

		hideAll();
		loadingMessage.setText(message);
		featured.setVisibility(View.VISIBLE);
		loadingMessage.setVisibility(View.VISIBLE);
	}	
	
	// Displays the progress bar, hiding everything else.
	private void displayMainProgress() {

		hideAll();
		progressBar.setVisibility(View.VISIBLE);
	}

	/*
	 * Hide all views managed by this fragment.
	 */
	private void hideAll() {

		progressBar.setVisibility(View.GONE);
		featured.setVisibility(View.GONE);
		offers.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		loadingMessage.setVisibility(View.GONE);
	}

	/**
	 * Back to the original state.
	 */
	public void reset() {

		hideAll();
		cancelTasks();

		//Clear the search box.
		searchEditText.setText("");

		//Reset search banner and load offers
		if (offersContentSource != null) {
			searchBanner.setText(" Local Offers and Events");
			setSelectedContentSource(offersContentSource);
		}

		//Display the Quick Search table and the content list
		featured.setVisibility(View.VISIBLE);
		listView.setVisibility(View.VISIBLE);
	}

	/*
	 * Click listener for search button.
	 */
	private class SearchButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			//Set base URL for places
			curSearchURL = getResources().getString(R.string.feeder_prefix) + getResources().getString(R.string.places_search_postfix);
			curSearchURL = curSearchURL.replaceAll("\\$ZIP", zipCode);
			// The banner shows the raw zip code resource, the same value substituted into the URL.
			searchBanner.setText(" Places near " + getResources().getString(R.string.zip_code));

			String sText = "";
			if (searchEditText.getText() != null) {
				sText = searchEditText.getText().toString();
			}
			// The search is tracked before the network check, even with empty text.
			tracker.trackCustomEvent("Business", "BusinessSearchExecuted", sText);

			// The URL here is always rebuilt from the zip code, replacing any URL a quick search
			// left in curSearchURL.
			if (isNetworkAvailable()) {				
				cancelTasks();
				fetchSearchTask = new FetchSearchAsyncTask();
				fetchSearchTask.execute(sText);
			} else {
				displayMessage(getString(R.string.no_internet));
			}

		}

	}

	/*
	 * Click listener for cancel button
	 */
	private class CancelButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			reset();

		}

	}	

	/**
	 * Web view client that shows the offers view once the page has loaded.
	 */
	private class OffersWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished (WebView view, String url) {

			progressBar.setVisibility(View.GONE);
			offers.setVisibility(View.VISIBLE);
		}	

	}

	/**
	 * OnClick Listener for business search buttons. This conducts searches to a back-end web service and returns native content.
	 */
	private class BusinessSearchButtonClickListener implements View.OnClickListener {
			
		@Override
		public void onClick(View button) {

			int tag = Integer.parseInt(button.getTag().toString());
			TNConfig.TNQuickSearch curSearch = getApplication().getTnConfigData().getQuickSearches().get(tag);

			curSearchURL = curSearch.getUrl(getActivity());
			searchEditText.setText("");

			String searchTitle = curSearch.getTitle();						
			searchBanner.setText(" " + searchTitle);

			//Track "Business" category event with the label of the search title
			tracker.trackCustomEvent("Business", "BusinessSearchSelected", searchTitle);

			if (isNetworkAvailable()) {
				cancelTasks();
				fetchSearchTask = new FetchSearchAsyncTask();
				// A quick search sends an empty query; the results come from the URL it set in
				// curSearchURL.
				fetchSearchTask.execute("");
			}  else {
				displayMessage(getString(R.string.no_internet));
			}

		}

	}

	/**
	 * OnClick Listener for quick search buttons that open a web page in the offers web view.
	 */
	private class WebViewButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View button) {

			int tag = Integer.parseInt(button.getTag().toString());
			TNConfig.TNQuickSearch curSearch = getApplication().getTnConfigData().getQuickSearches().get(tag);

			curSearchURL = curSearch.getUrl(getActivity());

			searchEditText.setText("");

			String searchTitle = curSearch.getTitle();						
			searchBanner.setText(" " + searchTitle);

			//Track "Business" category event with the label of the search title
			tracker.trackCustomEvent("Business", "WebViewSelected", searchTitle);

			if (isNetworkAvailable()) {
				cancelTasks();
				//Display progress bar
				displayMainProgress();
				//Load the web page; the client shows it once loading finishes
				offerView.setWebViewClient(new OffersWebViewClient());
				offerView.loadUrl(curSearchURL);
			}  else {
				displayMessage(getString(R.string.no_internet));
			}

		}

	}

	/**
	 * Fetch asynchronously from a content source's feeder URL.
	 */
	private class FetchContentAsyncTask extends AsyncTask<String, Void, List<? extends BloxContent>> {

		private boolean isOffers;
		
		@Override
		protected void onPreExecute() {				

			// Display progress bar while loading
			displayMainProgress();
		}

		@Override
		protected List<? extends BloxContent> doInBackground(String... params) {		

			String feederUrl = params[0];
			// The title is compared with "Offers", the same title used to look up
			// offersContentSource. isOffers is written in the background and read in
			// onPostExecute, which AsyncTask orders after doInBackground.
			isOffers = "Offers".equals(params[1]);

			ContentSourceLoader contentLoader = ContentSourceLoader.getInstance();

			return contentLoader.loadFeederUrl(feederUrl);

		}

		@Override
		protected void onPostExecute(List<? extends BloxContent> result) {

			/*
			 * Content is not a WebView. Display the list view with list of items.
			 */
			displayContent(result, !isOffers);

		}

	}	
	
	/*
	 * Async task for search
	 */
	private class FetchSearchAsyncTask extends AsyncTask<String, Void, List<? extends BloxContent>> {

		@Override
		protected void onPreExecute() {
			//Display progress bar while loading
			displayMainProgress();
		}

		@Override
		protected List<? extends BloxContent> doInBackground(String... params) {

			String toSearch = params[0];

			ContentSourceLoader contentLoader = ContentSourceLoader.getInstance();
			// curSearchURL is read when the background step runs, not when the task is created.
			return contentLoader.loadArticleSearch(toSearch, curSearchURL);


		}

		@Override
		protected void onPostExecute(List<? extends BloxContent> result) {

			displayContent(result, true);

		}

	}
	
}
