/*
 * Shows image URLs in tabs, one tab per category, and plays banner and full-screen ads around
 * browsing. onCreate pairs each URL with its category, and SectionsPagerAdapter gives each tab a
 * PlaceholderFragment whose list holds only that category's URLs. Tapping a list item logs an
 * analytics event and opens DetailActivity, either directly or after an interstitial closes. Back
 * shows a second interstitial or an exit panel before leaving. The fragment is a static class, so
 * it uses the static fields set in onCreate and setFullAd (analytics, globalVar, interstitialAd,
 * adUrl, adPosition), which must be set before any list item is tapped.
 */
package com.talralor.broccoliwallpapercar;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class SwipeActivity extends AppCompatActivity {

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    /**
     * Hold the list and row of the item clicked while the interstitial was showing; onAdClosed
     * reads them to open DetailActivity at that item.
     */
    public static String[] adUrl;
    public static int adPosition;
    private static InterstitialAd interstitialAd;
    private static InterstitialAd interstitialAdEnd;

    private static FirebaseAnalytics mFirebaseAnalytics;
    private static GlobalVariable globalVar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_swipe);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //globalVar 초기화
        globalVar = ((GlobalVariable)getApplication());

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        AdView mAdViewEnd = (AdView) findViewById(R.id.adViewEnd);
        AdRequest adRequestEnd = new AdRequest.Builder().build();
        mAdViewEnd.loadAd(adRequestEnd);

        //전면광고 애드몹
        setFullAd();

        //가로 사이즈 구함
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float screenWidth = metrics.widthPixels;
        float density = getResources().getDisplayMetrics().density;
        // Half the screen width in pixels, rounded down to whole dp and plus one; e.g. 1080 px at
        // density 2.625: 1080/2.625/2 = 205.7, cut to 205, times 2.625 = 538.1, cut to 538, plus 1
        // gives 539.
        float sizePx = (int)((int)(screenWidth/density/2) * density) + 1;

        //탭이름, 이미지 URL 받아오기
        Intent intent = getIntent();
        String[] imageUrl= null;
        String[] imageCategory= null;
        String[] Category= null;
        if(intent != null) {
            imageUrl = intent.getStringArrayExtra("imageUrl");
            imageCategory = intent.getStringArrayExtra("imageCategory");
            Category = intent.getStringArrayExtra("Category");

        }
        else
            finish();

        //url카테고리 넣기
        String[][] fixUrl = new String[imageUrl.length][2];
        for(int i = 0; i < fixUrl.length; i++) {
            fixUrl[i][0] = imageUrl[i];
            fixUrl[i][1] = imageCategory[i];
        }

        // Each tab's list gets the half-width size, every URL/category pair and the tab names; the
        // adapter filters the pairs per tab.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(),(int)sizePx,fixUrl,Category);

        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * Loads two interstitials from the same ad unit. Each reloads itself when closed so it is
     * ready next time. The first then opens the detail screen for the stored click; the second
     * shows the exit panel.
     */
    private void setFullAd()
    {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id_full));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);

                // adUrl and adPosition were stored by the list click that showed this ad, so the
                // detail screen opens on the item the user tapped.
                Intent intent = new Intent(SwipeActivity.this, DetailActivity.class);
                intent.putExtra("url", adUrl);
                intent.putExtra("position", Integer.toString(adPosition));
                startActivity(intent);
            }
        });

        interstitialAdEnd = new InterstitialAd(this);
        interstitialAdEnd.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id_full));
        AdRequest adRequestEnd = new AdRequest.Builder().build();
        interstitialAdEnd.loadAd(adRequestEnd);

        interstitialAdEnd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAdEnd.loadAd(adRequest);

                // Same steps as the fallback in onBackPressed: hide the top banner and show the
                // exit panel.
                FrameLayout EndFrame = (FrameLayout) findViewById(R.id.EndFrame);
                View adView = findViewById(R.id.adView);
                adView.setVisibility(View.GONE);
                EndFrame.setVisibility(View.VISIBLE);
                EndFrame.setClickable(true);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Leaving takes two steps: the first back press shows the exit panel, through the end
     * interstitial when one is loaded; a back press while the panel is visible hides it and runs
     * the normal back handling.
     */
    @Override
    public void onBackPressed() {

        FrameLayout EndFrame = (FrameLayout) findViewById(R.id.EndFrame);
        if(EndFrame.getVisibility() == View.VISIBLE){
            EndFrame.setVisibility(View.GONE);
            super.onBackPressed();
        }
        else {
            // Returning here leaves the exit panel to this ad's onAdClosed listener.
            if (interstitialAdEnd.isLoaded()) {
                interstitialAdEnd.show();
                return;
            }
            else {
                View adView = findViewById(R.id.adView);
                adView.setVisibility(View.GONE);
                EndFrame.setVisibility(View.VISIBLE);
                EndFrame.setClickable(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_swipe, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View, the form of a click handler; undoes the exit panel by restoring the banner and
     * hiding the panel.
     */
    public void onEndCancel(View view){
        FrameLayout EndFrame = (FrameLayout) findViewById(R.id.EndFrame);
        View adView = findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);
        EndFrame.setVisibility(View.GONE);
    }

    public void onEndFinish(View view){
        finish();
    }


    public static class PlaceholderFragment extends Fragment {
        public PlaceholderFragment() {
        }

        /**
         * Keeps the URLs whose paired category equals the tab's name, in their original order;
         * e.g. pairs {a,Cars},{b,Food},{c,Cars} with tab 0 named Cars give [a,c]. The filtered
         * URLs, name and size go into the arguments bundle.
         */
        public static PlaceholderFragment newInstance(int position, int size, String[][] strUrl, String[] strCategory) {

            String category= strCategory[position];
            ArrayList<String> categoryUrl = new ArrayList<String>();

            for(int i = 0; i < strUrl.length; i++) {
                 if(strUrl[i][1].equals(category))
                     categoryUrl.add(strUrl[i][0]);
            }

            String[] fixUrl = categoryUrl.toArray(new String[categoryUrl.size()]);

            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle bundle = new Bundle();
            bundle.putStringArray("strUrl",fixUrl);
            bundle.putString("category",category);
            bundle.putInt("size",size);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.listview_swipe, container, false);

            // The list adapter gets the filtered URLs and the half-width size from the arguments
            // set in newInstance.
            final ListViewAdapter listViewAdapter = new ListViewAdapter(rootView.getContext(),getArguments().getStringArray("strUrl"),getArguments().getInt("size"));
            ListView mListView = (ListView) rootView.findViewById(R.id.listView);
            mListView.setAdapter(listViewAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                    // The item ID is the text before the first literal "||7|7||" separator; an
                    // entry "x||7|7||y" logs "x". If there is no separator, the whole entry is the
                    // ID.
                    String id= getArguments().getStringArray("strUrl")[position].split("\\|\\|7\\|7\\|\\|")[0];
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
                    mFirebaseAnalytics.logEvent("ListImageClick", bundle);

                    // After this call the counter is checked, so the interstitial is tried only
                    // when it reads 3, 9 or 15.
                    globalVar.setAddFullAdCnt(1);

                    if(globalVar.getAddFullAdCnt() == 3 || globalVar.getAddFullAdCnt() == 9 || globalVar.getAddFullAdCnt() == 15){
                        // If the ad is not loaded yet, the click falls through to a direct launch,
                        // so every tap still opens the detail screen.
                        if(interstitialAd.isLoaded())
                        {
                            interstitialAd.show();
                            // Stored after show() but before the user closes the ad; onAdClosed
                            // reads them later to open DetailActivity.
                            adPosition = position;
                            adUrl = getArguments().getStringArray("strUrl");
                            return;
                        }
                    }
                    // Passes the whole filtered list and the row as a string, so the detail screen
                    // gets the tab's URLs and the starting row.
                    Intent intent = new Intent(rootView.getContext(), DetailActivity.class);
                    intent.putExtra("url", getArguments().getStringArray("strUrl"));
                    intent.putExtra("position", Integer.toString(position));
                    startActivity(intent);
                }
            });

            return rootView;
        }
    }

    /**
     * Inner (non-static) class; one tab per entry in strCategory, titled with that entry.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        int size;
        String[][] strUrl;
        String[] strCategory;

        public SectionsPagerAdapter(FragmentManager fm,int size,String[][] strUrl, String[] strCategory) {
            super(fm);
            this.size = size;
            this.strUrl = strUrl;
            this.strCategory = strCategory;
        }

        @Override
        public Fragment getItem(int position) {

            // Builds a new fragment for the tab, filtering the shared pairs again for that tab's
            // category.
            return PlaceholderFragment.newInstance(position,size, strUrl, strCategory);
        }

        @Override
        public int getCount() {
            // An empty category array gives no tabs.
            return strCategory.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return strCategory[position];
        }
    }
}
