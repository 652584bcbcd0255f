/*
 * Hosts a section list for one content source, picked by title from the app's config or otherwise
 * the default source. onPreInit resolves the source and builds the SectionListFragment, and
 * onResume later uses the same source's ad unit for the banner, so it depends on onPreInit having
 * run first. The back key and home button drive the sliding menu instead of leaving straight away.
 */
package com.lee.news.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.lee.news.config.TNConfig;
import com.lee.news.fragment.SectionListFragment;
import com.lee.util.LogUtils;

public class EditorialActivity extends NewsReaderSingleFragmentActivity {
   
   public static final String CONTENT_SOURCE_NAME = "contentSourceName";
   public static final String DEEP_PUSH_TITLE = "deepPushTitle";
   
   private static final String TAG = LogUtils
         .makeLogTag("EditorialActivity");
   
   /**
    * Set in onPreInit and non-null afterwards, since that method throws when no source resolves.
    */
   private TNConfig.TNNavContentSource selectedContentSource;
   
   @Override
   protected void onPreInit(Bundle savedInstanceState) {
      LogUtils.LOGD(TAG, "on pre init");
      
      // pick a content source by title or fall back to the default
      if(getIntent().hasExtra(CONTENT_SOURCE_NAME)) {
         String selectedSourceName = getIntent().getStringExtra(CONTENT_SOURCE_NAME);
         selectedContentSource = application.getTnConfigData().getContentSourceByTitle(selectedSourceName);
      }
      
      // Reached both when no name was passed and when the title lookup returned null.
      if(selectedContentSource == null) {
         selectedContentSource = application.getTnConfigData().getDefaultContentSource();
         if(selectedContentSource == null) {
            // With no source the fragment cannot be built, so setup stops here with an Error.
            throw new Error("EditorialActivity: No default section available");
         }
      }
      
      // deep push?
      String deepPushTitle = null;
      if(getIntent().hasExtra(DEEP_PUSH_TITLE)) {
         deepPushTitle = getIntent().getStringExtra(DEEP_PUSH_TITLE);
      }
      
      // For example, a group titled News and a source titled Local give "News: Local".
      String listTitle = selectedContentSource.getGroupTitle()+": "+selectedContentSource.getTitle();

      // deepPushTitle is null unless the intent carried DEEP_PUSH_TITLE.
      mFrag = SectionListFragment.newInstance(selectedContentSource.getHashCode(), selectedContentSource.getGoogleAdUnit(), listTitle, deepPushTitle);
      
      LogUtils.LOGD(TAG, "on pre init end");
   }
   
   @Override
   public void onResume() {
      super.onResume();
      LogUtils.LOGD(TAG, "on resume");
      
      showBannerAd(selectedContentSource.getGoogleAdUnit());
      
      LogUtils.LOGD(TAG, "on resume end");
   }
   
   @Override
   protected void onHomePressed() {
      toggle();
   }
   
   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event){
        boolean handled = true;

        switch (keyCode){
            // The first back press opens the sliding menu, and a press while it is open finishes
            // the activity; back is always reported as handled.
            case KeyEvent.KEYCODE_BACK:
                if(getSlidingMenu().isMenuShowing()) {
                   finish();
                } else {
                   getSlidingMenu().showMenu();
                }
                break;
            default:
               handled = super.onKeyUp(keyCode, event);
               break;
        }
        return handled;
   }
   
}
