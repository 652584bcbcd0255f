/*
 * Shows one news item in a WebView built by filling a raw HTML template, and attaches a comments
 * drawer, a post-comment form and action-bar items for map, comments, photos and share. The item
 * comes from the fragment arguments, or from saved state along with its already-built HTML, and
 * the HTML is loaded in onViewCreated. The comments drawer holds a ViewFlipper whose child 0 is
 * the comment list and child 1 is the post form, and togglePostCommentForm switches between them.
 * Posting runs on an AsyncTask that reads stored credentials, and the nested comments fragment
 * reports its count back through onCommentsLoaded.
 */
package com.lee.news.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.lee.analytics.events.UIViewEvent;
import com.lee.news.R;
import com.lee.news.activity.AccountLoginActivity;
import com.lee.news.activity.ContentPagerActivity;
import com.lee.news.activity.VenueViewActivity;
import com.lee.news.api.ApiException;
import com.lee.news.api.CommentService;
import com.lee.news.model.BloxContent;
import com.lee.news.model.ImageGallery;
import com.lee.news.ui.SlidingDrawerHandle;
import com.lee.util.LogUtils;
import com.lee.util.ShareHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;

/**
 * Owns the comment UI state: the header text shows the comment count unless the post form is
 * showing, and commentCount is refreshed from the comments fragment.
 */
public class BloxDisplayItemFragment extends NewsReaderBaseFragment implements ContentCommentsFragment.CommentsCallbacks {

	private static final String TAG = LogUtils.makeLogTag("BloxDisplayItemFragment");
	
	protected BloxContent item;
	protected String itemId; // Used when tracking view

	private String itemHtml;
	private CommentService commentService;
	private PostCommentAsyncTask postCommentAsyncTask;
	private TextView commentsHeaderTextView;
	private EditText commentEditText;
	private ViewFlipper commentViewFlipper;
	private SlidingDrawer commentsSlidingDrawer;
	private SlidingDrawerHandle commentsSlidingDrawerHandle;
	private GestureDetector gestureDetector;
	/**
	 * Starts from the item's own count and is overwritten by onCommentsLoaded once the list
	 * fragment has loaded.
	 */
	private int commentCount;

	/**
	 * Stores the item as a serializable argument so getItem can read it back after the fragment is
	 * recreated.
	 */
	public static BloxDisplayItemFragment newInstance(BloxContent item) {
		BloxDisplayItemFragment fragment = new BloxDisplayItemFragment();
		Bundle args = new Bundle();
		args.putSerializable("item", item);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		// Restoring the saved HTML avoids rebuilding it; generateHtmlForItem reads the activity's
		// display metrics, so it can only run once the fragment is attached.
		if (savedInstanceState != null) {
			item = (BloxContent) savedInstanceState.getSerializable("item");
			itemHtml = savedInstanceState.getString("itemHtml");
		} else {
			item = getItem();
			itemHtml = generateHtmlForItem();
		}
		// Both branches must leave item non-null, because the id and count are read from it
		// straight away.
		itemId = item.getId();
		commentCount = item.getCommentCount();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_blox_display_item, container, false);
		return view;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		// Add article body
		WebView articleWebView = (WebView) view.findViewById(R.id.item_webview_body);
		WebSettings webSettings = articleWebView.getSettings();
		webSettings.setJavaScriptEnabled(true); // Allow JavaScript to run in our
												// article webview
		articleWebView.addJavascriptInterface(new Object() {

			@JavascriptInterface
			public void onImageClick() {
				Intent intent = getImagesIntent();
				startActivity(intent);
			}
		}, "articleActivity");
		
		articleWebView.loadDataWithBaseURL(null, itemHtml, "text/html", "utf-8", null);
		
		// Add item comments
		if (item.isSupportsComments()){
			// The listener reads the gestureDetector field, which is only assigned further down
			// this method; no touch can arrive before the method returns.
			articleWebView.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			        return gestureDetector.onTouchEvent(event);
			    }
			});
		}
		if (item.isSupportsComments()) {
			String commentId = item.getCommentID();
			boolean hasComments = item.getCommentCount() > 0;
			// Falls back to the item id when the item carries no separate comment id.
			if (commentId == null)
				commentId = item.getId();
			// Passing hasComments tells the list fragment whether any comments exist, and this
			// fragment is passed as the callback that receives the loaded count.
			ContentCommentsFragment fragment = ContentCommentsFragment.newInstance(commentId, hasComments, this);
			addFragmentToFrame(R.id.comment_list_fragment, fragment);
		} else {
			view.findViewById(R.id.comment_sliding_drawer).setVisibility(View.GONE);
		}
		
		Button commentHandlePostButton = (Button) view.findViewById(R.id.comment_handle_post_button);
		Button submitCommentButton = (Button) view.findViewById(R.id.comment_submit);
		Button cancelCommentButton = (Button) view.findViewById(R.id.comment_cancel);
		commentsHeaderTextView = (TextView) view.findViewById(R.id.comments_header_text_view);
		commentsHeaderTextView.setText(getCommentCountHandleText());
		
		commentEditText = (EditText) view.findViewById(R.id.comment_edit_text);
		commentViewFlipper = (ViewFlipper) view.findViewById(R.id.comment_view_flipper);
		commentsSlidingDrawer = (SlidingDrawer) view.findViewById(R.id.comment_sliding_drawer);
		commentsSlidingDrawerHandle = (SlidingDrawerHandle) view.findViewById(R.id.comment_sliding_drawer_handle);

		gestureDetector = new GestureDetector(getActivity(), new WebViewGestureListener());
		
		commentService = new CommentService(getResources().getString(R.string.site_id));

		// If the drawer closes, always set to show comments pane and change the
		// text (even if it's incorrect)
		commentsSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				togglePostCommentForm(false);
				trackView();
			}

		});

		commentsSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				LogUtils.LOGD(TAG, "comments opened");
				tracker.track(new UIViewEvent(BloxDisplayItemFragment.class,
						"/comments/" + itemId));
			}

		});
		
		// Display the Add comments section only if the feature is enabled
		if (getResources().getBoolean(R.bool.blox_user_login_enabled)) {
			commentHandlePostButton.setVisibility(View.VISIBLE);
			commentHandlePostButton.setFocusable(true);
			commentHandlePostButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Credentials are read fresh on each tap; the login screen is launched with
					// request code 303, which onActivityResult checks for.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					String email = prefs.getString("user_email", null);
					String password = prefs.getString("user_password", null);
					if (email == null || password == null) {
						Intent intent = new Intent(getActivity(), AccountLoginActivity.class);
						startActivityForResult(intent, 303);
					} else {
						togglePostCommentForm(true);
					}
				}
			});
		} else {
			commentHandlePostButton.setVisibility(View.GONE);
		}

		submitCommentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String comment;
				Editable eText = commentEditText.getText();
				if (eText != null)
					comment = eText.toString();
				else
					comment = "";
				// Whitespace-only text counts as empty, so "   " shows the toast and starts no
				// request.
				if (comment.trim().length() == 0) {
					Toast toast = Toast.makeText(
							getActivity(),
							"Comment Empty: Please enter the text of your comment before submitting it.", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					// A new task is created per submit because an AsyncTask instance can run only
					// once; the argument order (item, comment) must match the casts in
					// doInBackground.
					postCommentAsyncTask = new PostCommentAsyncTask();
					postCommentAsyncTask.execute(item, comment);
				}
			}
		});

		cancelCommentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				togglePostCommentForm(false);
			}

		});
		
		// Replays the drawer state saved by onSaveInstanceState; the form is switched on before
		// the drawer is opened or closed, so a drawer that was closed ends up closed even though
		// togglePostCommentForm(true) animates it open.
		if (savedInstanceState != null) {
			boolean commentSlidingDrawerOpened = savedInstanceState.getBoolean("commentSlidingDrawerOpened");
			boolean displayPostForm = savedInstanceState.getInt("commentViewFlipperDisplayedChild") == 1;
			String commentEditTextValue = savedInstanceState.getString("commentEditText");
			int commentTextLength = 0;
			if (commentEditTextValue != null)
				commentTextLength = commentEditTextValue.length();
			
			// Draft text is put back only when the drawer was open on the form and the draft is
			// non-empty.
			if (commentSlidingDrawerOpened && displayPostForm && commentTextLength > 0)
				commentEditText.setText(commentEditTextValue);
			
			if (displayPostForm)
				togglePostCommentForm(true);

			if (commentSlidingDrawerOpened) {
				commentsSlidingDrawer.open();
			} else {
				commentsSlidingDrawer.close();
			}

		}
		
	}
	
	/**
	 * Called each time the comments drawer closes; does nothing here and is left for subclasses to
	 * fill in.
	 */
	protected void trackView() {

	}
	
	@Override
	public void onStop() {
		super.onStop();

		// Cancelling with interruption stops a post that is still in flight; the task then runs
		// onCancelled instead of onPostExecute, so the progress dialog is still dismissed.
		if (postCommentAsyncTask != null
				&& postCommentAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
			postCommentAsyncTask.cancel(true);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Storing both the item and the built HTML lets onCreate skip regenerating the page.
		outState.putSerializable("item", item);
		outState.putString("itemHtml", itemHtml);
		
		String commentText = "";
		// The view fields are null if the view was never created, so each saved value has a
		// default: empty text, child 0 and a closed drawer.
		if (commentEditText != null) {
			Editable eText = commentEditText.getText();
			if (eText != null)
				commentText = eText.toString();
		}
		outState.putString("commentEditText", commentText);
		outState.putInt("commentViewFlipperDisplayedChild", commentViewFlipper != null ? commentViewFlipper.getDisplayedChild() : 0);
		outState.putBoolean("commentSlidingDrawerOpened", commentsSlidingDrawer != null && commentsSlidingDrawer.isOpened());
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the login request is handled, and a result without data is ignored; success is
		// judged by the stored credentials being non-empty rather than by resultCode.
		if (requestCode == 303 && data != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String email = prefs.getString("user_email", "");
			String password = prefs.getString("user_password", "");
			if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
				// Logged in now, proceed to post comments
				togglePostCommentForm(true);
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.article_menu, menu);
		// Guards against the menu being built before onCreate has set item.
		if (item == null) item = getItem();
		
		final String mLat = item.getLatitude();
		final String mLng = item.getLongitude();
		// The map entry appears only when both coordinates are non-empty and isAmazon is false;
		// otherwise it is removed from the inflated menu.
		if (mLat != null && !mLat.isEmpty() && mLng != null && !mLng.isEmpty() && !isAmazon) {
			menu.findItem(R.id.menu_map).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
	    			Intent mIntent = new Intent(getActivity(), VenueViewActivity.class);
	    			mIntent.putExtra("lat", mLat);
	    			mIntent.putExtra("lng", mLng);
	    			mIntent.putExtra("assetId", item.getId());
	    			getActivity().startActivity(mIntent);
	    			return true;
				}

			});
		} else {
			menu.removeItem(R.id.menu_map);
		}

		if (item.isSupportsComments()) {
			menu.findItem(R.id.menu_comments).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					// Always returns to the comment list before toggling, so the drawer never
					// opens straight onto the post form from this item.
					togglePostCommentForm(false);
					if (!commentsSlidingDrawer.isOpened()) {
						commentsSlidingDrawer.animateOpen();
					} else {
						commentsSlidingDrawer.animateClose();
					}
					// Returning false does not consume the click, so the selection also reaches
					// onOptionsItemSelected, where it is tracked.
					return false;
				}

			});
		} else {
			menu.removeItem(R.id.menu_comments);
		}
		
		// getImagesIntent returns null when the item has no images, which is the signal to drop
		// the photos entry.
		Intent imagesIntent = getImagesIntent();
		if (imagesIntent != null) {
			menu.findItem(R.id.menu_photos).setIntent(imagesIntent);
		} else {
			menu.removeItem(R.id.menu_photos);
		}
		
		// Set the url for use with ACTION_SEND
		if (item.getUrl() != null && !item.getUrl().isEmpty()) {
			ShareActionProvider mShareActionProvider = (ShareActionProvider) menu.findItem(R.id.menu_share).getActionProvider();
			// Generate an Intent containing the text and subject to be shared.
			Intent intent = ShareHelper.getShareIntent(getActivity(), item);
			if (intent != null) {
				// Assign the intent to the ShareActionProvider.
				mShareActionProvider.setShareIntent(intent);
			}
		} else {
			menu.removeItem(R.id.menu_share);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Track the event so that the analytics reports show our events as well as our pages.
		if (item.getItemId() == R.id.menu_comments){
			tracker.trackCustomEvent("ActionBar","ActionSelected","Comments");
		} else if (item.getItemId() == R.id.menu_map){
			tracker.trackCustomEvent("ActionBar","ActionSelected","Venue");
		} else if (item.getItemId() == R.id.menu_event){
			tracker.trackCustomEvent("ActionBar","ActionSelected","SaveEvent");
		} else if (item.getItemId() == R.id.menu_contact){
			tracker.trackCustomEvent("ActionBar","ActionSelected","ContactCard");
		} else if (item.getItemId() == R.id.menu_photos){
			tracker.trackCustomEvent("ActionBar","ActionSelected","Photos");
		} else if (item.getItemId() == R.id.menu_download){
			tracker.trackCustomEvent("ActionBar","ActionSelected","Download");
		} else if (item.getItemId() == R.id.menu_share){
			tracker.trackCustomEvent("ActionBar","ActionSelected","Share");
		} else {
			tracker.trackCustomEvent("ActionBar","ActionSelected","Undocumented");
		}
		return super.onOptionsItemSelected(item);
	}
	
	protected BloxContent getItem() {
		return (BloxContent) getArguments().getSerializable("item");
	}
	
	/**
	 * Empty here, so the page body is only the lead image, if any; subclasses can return the
	 * article text to be inserted.
	 */
	protected String getItemContent() {
		return "";
	}
	
	/**
	 * Reads the raw template line by line and re-adds a newline after each line; a read error is
	 * logged and whatever was read so far is returned.
	 */
	protected String retrieveItemHtml() {
		InputStream is = getResources().openRawResource(R.raw.article);
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} catch(Exception e) {
			Log.e("android-news", "Error loading article raw resource", e);
		} finally {
			try { is.close(); } catch (IOException e) { Log.e("android-news", "Error closing article raw resource", e); }
		}
		return sb.toString();
	}

	/**
	 * Substitutes the news: placeholder tags in the template; headline and byline are
	 * HTML-encoded, while the time string and body are inserted as they are.
	 */
	protected String generateHtmlForItem() {
		String itemHtml = retrieveItemHtml();
		String title = item.getTitle();
		String html = itemHtml.replace("<news:articleHeadline/>", title != null ? TextUtils.htmlEncode(title) : "");
		
		if (item.getByline() != null)
			html = html.replace("<news:articleByline/>",TextUtils.htmlEncode(item.getByline()));
		else
			html = html.replace("<news:articleByline/>","");
		
		// Add date info
		StringBuffer timeString = generateTimeStringForItem(item);
		if ( timeString != null)	
			html = html.replace("<news:articlePostTime/>", timeString);
		else
			html = html.replace("<news:articlePostTime/>", "");
		
		// Example: a 1080-pixel-wide screen at density 3 gives dipWidth 360, so image version
		// "300" is requested and shown 144 wide (360 × 0.4).
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		float density  = getResources().getDisplayMetrics().density;
		int dipWidth  = (int) (outMetrics.widthPixels / density);
		// Pick the article image version, larger if the screen is at least 600px wide
		int showWidth = 0;
		String imageWidth;
		// A screen 600 pixels or wider asks for the "300" version; the width attribute is set only
		// when dipWidth is under 720, so a wide screen of 720 dip or more gets no width attribute.
		if (outMetrics.widthPixels >= 600){
			imageWidth = "300";
			
		if (dipWidth < 720){
			showWidth = (int) (dipWidth * 0.4);
		}
		}else {
			// smaller screen
			imageWidth = "100"; // push it down to minimum
		}
			
		String articleImageHtml = null;
		String image_url = item.getFirstArticleImageUrlWithVersion(imageWidth);
		if (!TextUtils.isEmpty(image_url)) {
			StringBuilder sb = new StringBuilder();
			// The anchor's onclick goes through the interface registered as articleActivity, which
			// opens the image gallery.
			sb.append("<a href=\"#\" onclick=\"window.articleActivity.onImageClick(); return false;\"/><img id=\"ArticleImage\" src=\"").append(TextUtils.htmlEncode(image_url));
			if (showWidth > 0) {
				sb.append("\" width=\"").append(showWidth);
			}
			sb.append("\" /></a>");
			articleImageHtml = sb.toString();
		}
		
		String body = getItemContent();
		
		if (articleImageHtml != null){
			body = articleImageHtml + body;
		}
		
		return html.replace("<news:articleText/>", body);
	}
	
	/**
	 * Returns an empty buffer, not null, when the item has no start time; otherwise gives "Posted:
	 * " followed by a pattern such as "Tue, 3 Mar 2015 4:05 PM" in the default locale.
	 */
	protected StringBuffer generateTimeStringForItem(BloxContent item) {
		StringBuffer timeString = new StringBuffer();
		if (item.getStartTime() != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy h:mm a");
			timeString.append("Posted: ").append(sdf.format(item.getStartTime()));
		}
		return timeString;
	}
	
	protected String getCommentCountHandleText() {
		// Only a count of exactly 1 is singular: 0 gives "0 COMMENTS", 1 gives "1 COMMENT", 2
		// gives "2 COMMENTS".
		return commentCount == 1 ? commentCount + " COMMENT" : commentCount + " COMMENTS";
	}

	/**
	 * Runs one comment post off the UI thread while a progress dialog is shown, and reports the
	 * outcome with a toast.
	 */
	private class PostCommentAsyncTask extends AsyncTask<Object, Void, Boolean> {

		private ProgressDialog progressDialog;
		/**
		 * Set only in doInBackground and read in onPostExecute; when it is set, the post counts as
		 * failed whatever result says.
		 */
		private ApiException exception;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), "", "Posting your comment...");
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			Boolean posted = false;
			BloxContent item = (BloxContent) params[0];
			String comment = (String) params[1];

			// Credentials come from the same preference keys the login button checks, and are read
			// again at send time.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String email = prefs.getString("user_email", null);
			String password = prefs.getString("user_password", null);

			try {
				// The API base URL is a resource string, and the item's id, URL and title travel
				// with the comment text.
				posted = commentService.postComment(
									getResources().getString(R.string.api_base_url),
									email, password, item.getId(), item.getUrl(), item.getTitle(), comment);
			} catch (ApiException e) {
				exception = e;
			}

			return posted;
		}

		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			// Success needs a true result and no exception; it closes the form and warns that the
			// comment may take minutes to appear.
			if (exception == null && result != null && result) {
				togglePostCommentForm(false);
				Toast toast = Toast.makeText(getActivity(), "Your comment has been posted. It may take several minutes for your comment to appear.",
											Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				String message;
				if (exception != null) {
					Log.w("android-news", "Exception attempting to post comment", exception);
					// Lists every server-reported error on its own " - " line; with no exception,
					// a false result gets a generic connectivity and credentials message.
					StringBuffer sb = new StringBuffer("Got the following errors when attempting to post your comment:\n\n");
					for (String error : exception.getErrors()) {
						sb.append(" - ").append(error).append("\n");
					}
					message = sb.toString();
				} else {
					message = "Your comment could not be posted. Please check that you have internet access and that your email and password are correct.";
				}
				Toast toast = Toast.makeText(getActivity(), "Error Posting Comment: " + message, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}
	
	/**
	 * Child 1 is the post form and child 0 the comment list; showing the form also opens the
	 * drawer if it is closed, while hiding it leaves the drawer as it is.
	 */
	protected void togglePostCommentForm(boolean showForm) {
		if (showForm) {
			commentsHeaderTextView.setText("POST COMMENT");
			commentViewFlipper.setDisplayedChild(1);
			if (!commentsSlidingDrawer.isOpened())
				commentsSlidingDrawer.animateOpen();
		} else {
			commentViewFlipper.setDisplayedChild(0);
			commentsHeaderTextView.setText(getCommentCountHandleText());
		}
	}
	
	/**
	 * The gallery is built from the whole item and passed as the currentContentItem extra to the
	 * content pager.
	 */
	protected Intent getImagesIntent() {
		Intent intent = null;
		if (item.hasImages()) {
			intent = new Intent();
			intent.setClass(getActivity(), ContentPagerActivity.class);
			ImageGallery imageGallery = ImageGallery.newGallery(item);
			intent.putExtra("currentContentItem", imageGallery);
		}
		return intent;
	}
	
	/**
	 * A double tap on the article hides or shows the entire comments drawer; returning false
	 * leaves the tap for other handlers.
	 */
	protected class WebViewGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if(commentsSlidingDrawer.getVisibility()==View.VISIBLE)
			{
				// The handle's sibling margin is switched off when the drawer is hidden, and
				// nothing is changed on the handle when it is shown again.
				commentsSlidingDrawer.setVisibility(View.GONE);
				commentsSlidingDrawerHandle.toggleAddSiblingMargin(false);
			} else {
				commentsSlidingDrawer.setVisibility(View.VISIBLE);
			}			
			return false;
		}
	}

	@Override
	public void onCommentsLoaded(int numComments) {
		commentCount = numComments;
		// While the post form is visible in an open drawer, the header keeps "POST COMMENT"; the
		// new count appears when the form is next hidden.
		boolean commentViewShowing = commentsSlidingDrawer.isOpened() && commentViewFlipper.getDisplayedChild() == 1;
		if (!commentViewShowing) {
			commentsHeaderTextView.setText(getCommentCountHandleText());
		}
	}
	
	/**
	 * Adds the supplied fragment to the given frame, replacing any fragment already shown there.
	 * @param frameLayout - The resource id of the FrameLayout you wish to replace the current fragment with in the view
	 * @param newFragment - The fragment instance you wish to swap out into the FrameLayout indicated by `frameLayout` 
	 */
	private void addFragmentToFrame(int frameLayout, Fragment newFragment) {
		// Does nothing when the fragment is null or the frame is not in this layout.
		if (newFragment == null)
			return;
		if (getView().findViewById(frameLayout) == null) return;
		// The child manager nests the comments fragment in this one; after recreation a restored
		// child is found in the frame and replaced rather than stacked.
		FragmentManager fragmentManager = getChildFragmentManager();
		Fragment oldFragment = fragmentManager.findFragmentById(frameLayout);
		if (oldFragment == null) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(frameLayout, newFragment);
			fragmentTransaction.commit();
		} else {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(frameLayout, newFragment);
			fragmentTransaction.commit();
		}
	}

}
