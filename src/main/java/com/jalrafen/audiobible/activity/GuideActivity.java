/*
 * Shows an onboarding guide as a swipeable pager of pages read from the raw guide JSON resource.
 * loadGuide parses each entry into a GuidePage. GuidePagerAdapter turns each page into a
 * GuidePageFragment that carries the page's fields as arguments. onPageSelected relabels the skip
 * and action buttons depending on whether the last page is showing, and the two button handlers
 * move through the pager or finish the activity on the last page. When the organization provides a
 * dynamic menu, the pager gets a blurred background built from its colors.
 */
package com.jalrafen.audiobible.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.menu.DynamicMenu;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.fragment.GuidePageFragment;
import com.jalrafen.audiobible.graphics.drawable.BlurredDrawable;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

   private final Logger _logger = LoggerFactory.getLogger(GuideActivity.class);

   /**
    * One guide entry as parsed in loadGuide; the strings are empty rather than null when a JSON
    * key is absent, and loadGuide always sets both flags.
    */
   private static class GuidePage {
      public String action;
      public Boolean autoPlay;
      public String image;
      public String link;
      public Boolean requireLogin;
      public String sku;
      public String text;
      public String title;
      public String video;
   }

   private static class GuidePagerAdapter extends FragmentPagerAdapter {
      private final List<GuidePage> _pages;

      public GuidePagerAdapter(FragmentManager fm, List<GuidePage> pages) {
         // Only the visible page's fragment is moved to resumed; neighbouring fragments kept by
         // the pager stay started.
         super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

         _pages = pages;
      }

      @Override
      public Fragment getItem(int position) {
         // Position runs from 0 to getCount() - 1, so each parsed page gets one fragment.
         GuidePage page = _pages.get(position);

         // These keys are the arguments GuidePageFragment receives; requireLogin comes from the
         // JSON key requireaccount.
         Bundle arguments = new Bundle();
         arguments.putString("title", page.title);
         arguments.putString("text", page.text);
         arguments.putString("imageName", page.image);
         arguments.putString("videoName", page.video);
         arguments.putString("action", page.action);
         arguments.putString("sku", page.sku);
         arguments.putString("link", page.link);
         arguments.putBoolean("require_login", page.requireLogin);
         arguments.putBoolean("auto_play_media", page.autoPlay);

         GuidePageFragment fragment = new GuidePageFragment();
         fragment.setArguments(arguments);

         return fragment;
      }

      @Override
      public int getCount() {
         return _pages.size();
      }
   }

   private ViewPager _pager;
   private Button _skipButton;
   private Button _actionButton;

   private ArrayList<GuidePage> _pages;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setGAScreenName("Guide");

      setContentView(R.layout.activity_guide);

      _pager = (ViewPager) findViewById(R.id.guide_view_pager);
      _skipButton = (Button) findViewById(R.id.guide_skip_button);
      _actionButton = (Button) findViewById(R.id.guide_action_button);

      // Without pages the pager gets no adapter, so the guide shows empty and both button handlers
      // do nothing.
      if (_pager != null) {
         loadGuide();
         if (_pages != null) {
            _pager.setAdapter(new GuidePagerAdapter(getSupportFragmentManager(), _pages));
            _pager.addOnPageChangeListener(this);

            DynamicMenu dynamicMenu = OrganizationSettings.getDynamicMenu();
            if (dynamicMenu != null) {
               Drawable background;

               background = new BlurredDrawable(this, dynamicMenu.getColors());

               // For a light menu background, the color-based blur is replaced by a blur of a
               // single overlay color, so the first drawable is discarded.
               if (dynamicMenu.isBackgroundLight()) {
                  final ColorDrawable overlay = new ColorDrawable(
                        getResources().getColor(R.color.org_menu_light_background_background_color));
                  background = new BlurredDrawable(this, overlay);
               }

               _pager.setBackgroundDrawable(background);
            }
         }
      }
   }

   @Override
   public void onPageSelected(int position) {
      PagerAdapter adapter = _pager.getAdapter();
      if (adapter == null) {
         return;
      }

      // The last page shows only the action button, labelled with the done string; earlier pages
      // show skip and next.
      if (position == adapter.getCount() - 1) {
         _skipButton.setText(R.string.done);
         _skipButton.setContentDescription(getString(R.string.done));

         LoginManager.manager();
         _skipButton.setVisibility(View.GONE);

         _actionButton.setText(R.string.done);
         _actionButton.setContentDescription(getString(R.string.done));
      }
      else {
         _skipButton.setText(R.string.skip);
         _skipButton.setContentDescription(getString(R.string.skip));
         _skipButton.setVisibility(View.VISIBLE);

         _actionButton.setText(R.string.next);
         _actionButton.setContentDescription(getString(R.string.next));
      }
   }

   @Override
   public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
   }

   @Override
   public void onPageScrollStateChanged(int state) {
   }

   // OnClick
   public void onSkipButtonPressed(View v) {
      // If the user is at the last page, it doesn't make sense to skip to the last page
      PagerAdapter adapter = _pager.getAdapter();
      if (adapter != null) {
         // On the last page skip closes the guide; elsewhere it jumps straight to the last page,
         // where onPageSelected then hides the skip button.
         if (_pager.getCurrentItem() == adapter.getCount() - 1) {
            finish();
         }
         else {
            _pager.setCurrentItem(adapter.getCount() - 1);
         }
      }
   }

   // OnClick
   public void onActionButtonPressed(View v) {
      PagerAdapter adapter = _pager.getAdapter();
      if (adapter != null) {
         // The action button finishes the guide on the last page and otherwise advances exactly
         // one page.
         if (_pager.getCurrentItem() == adapter.getCount() - 1) {
            finish();
            LoginManager.manager();
         }
         else {
            _pager.setCurrentItem(_pager.getCurrentItem() + 1);
         }
      }
   }

   /**
    * Fills _pages from the pages array. If the array is missing or empty, or if reading or parsing
    * throws before the list is created, _pages stays null and onCreate sets no adapter.
    */
   private void loadGuide() {
      try {
         InputStream inputStream = getResources().openRawResource(R.raw.guide);
         String guideStr = FileUtils.read(inputStream);
         JSONObject guide = new JSONObject(guideStr);

         JSONArray pages = guide.optJSONArray("pages");
         if (pages == null || pages.length() == 0) {
            _logger.error("pages missing.");
            return;
         }

         _pages = new ArrayList<>();
         for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.optJSONObject(i);
            GuidePage guidePage = new GuidePage();

            guidePage.title = page.optString("title");
            guidePage.text = page.optString("text");
            guidePage.image = page.optString("image");
            guidePage.video = page.optString("video");
            guidePage.action = page.optString("action");
            guidePage.sku = page.optString("sku");
            guidePage.link = page.optString("link");
            guidePage.requireLogin = page.optBoolean("requireaccount");
            // autoPlay defaults to true when the key is absent, while the login flag defaults to
            // false.
            guidePage.autoPlay = page.optBoolean("autoPlay", true);

            _pages.add(guidePage);
         }
      }
      catch (Exception e) {
         // Any read or JSON failure is logged rather than thrown, so the activity still opens.
         _logger.error("Failed to read guide.json", e);
      }
   }

   private int stringToColor(String s) {
      String[] components = s.split(",");
      if (components.length != 3) {
         _logger.error("Invalid value passed to stringToColor: " + s);

         return Color.WHITE;
      }
      int colorComponents[] = new int[3];
      try {
         for (int i = 0; i < 3; i++) {
            colorComponents[i] = Integer.parseInt(components[i]);
         }
      }
      catch (NumberFormatException e) {
         _logger.error("Invalid value passed to stringToColor: " + s, e);

         return Color.WHITE;
      }

      return Color.rgb(colorComponents[0], colorComponents[1], colorComponents[2]);
   }

   private Fragment getFragment(int position) {
      return getSupportFragmentManager().findFragmentByTag("android:switcher:" + _pager.getId() + ":" + position);
   }
}
