/*
 * Shows one image at a time from an array of delimited strings passed in the launching Intent,
 * paging left and right with wrap-around, and lets the user share, set as wallpaper, download or
 * open the image's source link. Each page change calls detailImageSet, which re-rolls the promo
 * banner through ChangeBanner and then loads the small image followed by the detail image into
 * nowBitMap. Share and wallpaper write nowBitMap into the MediaStore through getImageUri, keep
 * that Uri in deletUri and start an activity with request code 77, so that onActivityResult can
 * delete the inserted row. Download writes nowBitMap on a background task, and each page change
 * may show an interstitial through chkShowAd.
 */
package com.talralor.broccoliwallpapercar;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Random;

import uk.co.senab.photoview.PhotoViewAttacher;

public class DetailActivity extends AppCompatActivity {

    /**
     * Application object cast in onCreate; chkShowAd keeps its ad counter there, so the count is
     * shared across activity instances.
     */
    private static GlobalVariable global;

    /**
     * Each entry holds fields joined by the "||7|7||" separator; detailImageSet reads index 0 as
     * the id, 1 as the small URL, 2 as the detail URL and 4 as the link, so every entry needs at
     * least five fields.
     */
    String[] strUrl;
    /**
     * Index into strUrl of the image on screen; the Glide callbacks compare against it to drop
     * results for pages the user has left.
     */
    int position = 0;
    ProgressDialog pDialog;
    PhotoViewAttacher mAttacher;
    /**
     * Bitmap that share, wallpaper and download act on; it stays null until the first small image
     * arrives.
     */
    Bitmap nowBitMap = null;
    /**
     * Last path segment of the detail URL, used as the file name by Download.
     */
    String nowFileName;
    public final int EXTERNAL_STORAGE_REQUEST = 0x00;

    public String NowId;
    private static FirebaseAnalytics mFirebaseAnalytics;
    private InterstitialAd interstitialAd;

    /**
     * MediaStore row created by the last share or wallpaper action, deleted when request 77
     * returns.
     */
    public Uri deletUri  = null;

    String strBannerLink = "";
    /**
     * Last banner index drawn by ChangeBanner; starting at -1 means the first draw can never equal
     * it.
     */
    int RandomValue = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_detail);
        mFirebaseAnalytics=FirebaseAnalytics.getInstance(this);

        global = (GlobalVariable)getApplication();
        setFullAd();
        ChangeBanner();
        Intent intent = getIntent();
        if(intent != null){
            strUrl = intent.getStringArrayExtra("url");
            // The position extra arrives as a string, and parseInt throws if it is missing or not
            // numeric.
            position = Integer.parseInt(intent.getStringExtra("position"));
            detailImageSet(position);
        }

        //사진 확대 축소
        ImageView mImageView = (ImageView) findViewById(R.id.imageView_detail);
        mAttacher = new PhotoViewAttacher(mImageView);

        // On API 23 and above, storage permission is asked for at runtime;
        // onRequestPermissionsResult closes the activity if it is refused.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            ActivityCompat.requestPermissions( this, new String[] {  android.Manifest.permission.WRITE_EXTERNAL_STORAGE  },
                    EXTERNAL_STORAGE_REQUEST );
        }



        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onPause(){
        super.onPause();

    }

    @Override
    protected void onResume(){
        super.onResume();

    }


    /**
     * Loads one interstitial now and reloads a fresh one each time a shown ad is closed, so
     * chkShowAd only has to test isLoaded.
     */
    private void setFullAd(){

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id_full));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
        });

    }

    /**
     * Calls setAddFullAdCnt(1) on the application object, then shows the interstitial only when
     * getAddFullAdCnt() returns 3, 9 or 15 and an ad has finished loading.
     */
    private void chkShowAd(){


        global.setAddFullAdCnt(1);
        if(global.getAddFullAdCnt() ==3 || global.getAddFullAdCnt() ==9 || global.getAddFullAdCnt() ==15){
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }


    }

    // 왼쪽 버튼
    public void onLeft(View v){

        chkShowAd();

        int length = strUrl.length;
        Button btnLeft = (Button) findViewById(R.id.buttonLeft);
        btnLeft.setEnabled(false);


        // Wraps from the first image to the last, for example with five entries position 0 becomes
        // 4.
        if(position <1){
            position = length -1;
            detailImageSet(position);
        }
        else{
            position--;
            detailImageSet(position);
        }



        btnLeft.setEnabled(true);
    }

    // 오른쪽 버튼
    public void onRight(View v){

        chkShowAd();

        int length = strUrl.length;
        Button btnRight = (Button) findViewById(R.id.buttonRight);
        btnRight.setEnabled(false);


        // Wraps from the last image back to the first, for example with five entries position 4
        // becomes 0.
        if(position >= length -1){
            position = 0;
            detailImageSet(position);
        }
        else{
            position++;
            detailImageSet(position);
        }



        btnRight.setEnabled(true);
    }

    public void onBack(View v){

        ImageButton ibtnBack = (ImageButton) findViewById(R.id.imageButton_back);
        ibtnBack.setEnabled(false);
        finish();

    }

    // 공유
    public void onShare(View v){

      //firebase----------------
        Bundle bundle=new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID,NowId);
        mFirebaseAnalytics.logEvent("DetailShareClick",bundle);
      //------------------------

        ImageButton ibtnShare = (ImageButton) findViewById(R.id.imageButton_share);
        ibtnShare.setEnabled(false);

        try {


            // Throws if nowBitMap is still null, because getImageUri compresses it; the catch
            // below then handles it.
            Uri uri = getImageUri(getApplicationContext(), nowBitMap);
            deletUri = uri;

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);


            shareIntent.setType("image/*");
            // Started for a result so that onActivityResult can remove the temporary MediaStore
            // image once the chooser returns.
            startActivityForResult(shareIntent,77);

            ibtnShare.setEnabled(true);

        }
        catch(Exception E){
            E.printStackTrace();
            // On any failure the activity restarts itself with its original Intent, which reloads
            // the image at the passed position.
            Intent i = getIntent();
            finish();
            startActivity(i);

        }

    }

    /**
     * Chooses one promo banner at random, avoiding the index shown last time, and sets both the
     * link opened by onClickLink and the button image, with a Korean variant when the system
     * language is "ko".
     */
    public void ChangeBanner(){

        try {

            Random random = new Random();
            int intRndVal = random.nextInt(100);
            // nextInt(100) % 7 gives 0 to 6, and a repeat of the last value is bumped by one, so
            // the final value is 0 to 7; for example, a last value of 3 and a draw of 45 give 45 %
            // 7 = 3, which becomes 4.
            intRndVal = intRndVal % 7;

            if (RandomValue == intRndVal) {
                intRndVal++;
            }

            if (intRndVal == 8) intRndVal = 0;

            RandomValue = intRndVal;

            Locale systemLocale = getResources().getConfiguration().locale;
            String strLanguage = systemLocale.getLanguage();

            ImageButton ibtnLink = (ImageButton) findViewById(R.id.imageButton_Link);

            // A value of 6 matches no branch, so the previous link and image stay in place.
            if (intRndVal == 0) {
                strBannerLink = "market://details?id=com.talralor.wallpaperbeast";

                if (strLanguage.equals("ko")) {
                    ibtnLink.setImageResource(R.drawable.link_beast_kr);
                } else {
                    ibtnLink.setImageResource(R.drawable.link_beast);
                }
            } else if (intRndVal == 1) {
                strBannerLink = "market://details?id=com.talralor.wallpapercharacter";

                if (strLanguage.equals("ko")) {
                    ibtnLink.setImageResource(R.drawable.link_character_kr);
                } else {
                    ibtnLink.setImageResource(R.drawable.link_character);
                }
            } else if (intRndVal == 2) {
                strBannerLink = "market://details?id=com.talralor.broccoliwallpapercolor";

                if (strLanguage.equals("ko")) {
                    ibtnLink.setImageResource(R.drawable.link_color_kr);
                } else {
                    ibtnLink.setImageResource(R.drawable.link_color);
                }
            } else if (intRndVal == 3) {
                strBannerLink = "market://details?id=com.talralor.wallpapercouple";

                if (strLanguage.equals("ko")) {
                    ibtnLink.setImageResource(R.drawable.link_couple_kr);
                } else {
                    ibtnLink.setImageResource(R.drawable.link_couple);
                }
            } else if (intRndVal == 4) {
                strBannerLink = "market://details?id=com.talralor.broccoliwallpaper";

                if (strLanguage.equals("ko")) {
                    ibtnLink.setImageResource(R.drawable.link_fhd_kr);
                } else {
                    ibtnLink.setImageResource(R.drawable.link_fhd);
                }
            } else if (intRndVal == 5) {
                strBannerLink = "market://details?id=com.talralor.wallpaperpuppy";

                if (strLanguage.equals("ko")) {
                    ibtnLink.setImageResource(R.drawable.link_puppy_kr);
                } else {
                    ibtnLink.setImageResource(R.drawable.link_puppy);
                }
            } else if (intRndVal == 7) {
                strBannerLink = "market://details?id=com.talralor.wallpaperfourseason";

                if (strLanguage.equals("ko")) {
                    ibtnLink.setImageResource(R.drawable.link_season_kr);
                } else {
                    ibtnLink.setImageResource(R.drawable.link_season);
                }
            }
        }
        catch (Exception e){
            if (!isFinishing()) {
                pDialog.dismiss();
                Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Does nothing until ChangeBanner has set a link.
     */
    public void onClickLink(View v){

        if(strBannerLink == null || strBannerLink.length() <= 0) return;

        Intent web = new Intent(Intent.ACTION_VIEW);
        web.setData(Uri.parse(strBannerLink));
        startActivity(web);
    }

    /**
     * Hides the banner and its close button for the rest of this activity's life; later
     * ChangeBanner calls still change the link and image but do not show them again.
     */
    public void onClickClose(View v){

        ImageButton ibtnLink = (ImageButton) findViewById(R.id.imageButton_Link);
        ImageButton ibtnClose = (ImageButton) findViewById(R.id.imageButton_Close);

        ibtnLink.setVisibility(View.GONE);
        ibtnClose.setVisibility(View.GONE);
    }


    /**
     * Starts two loads, the detail image once the small one is in. The small image is displayed,
     * while the detail image only replaces nowBitMap, so share, set and download use the larger
     * image once it arrives. Either is dropped when the user has paged on before it arrives.
     */
    public void detailImageSet(int position){

        ChangeBanner();

        // The separator is escaped because split takes a regex and "|" is its alternation
        // operator.
        String[] split = strUrl[position].split("\\|\\|7\\|7\\|\\|");
        NowId = split[0];
        String strSmallUrl = split[1];
        final String strDetailUrl = split[2];
        final String strLinkUrl = split[4];

        final ImageView imageView = (ImageView) findViewById(R.id.imageView_detail);
        final TextView txtLinkUrl = (TextView) findViewById(R.id.txtLinkUrl);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarDetail);
        progressBar.setVisibility(View.VISIBLE);



        Glide.with(this)
                .load(strSmallUrl)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>(){

                    @Override
                    public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // The position parameter captured here is the page this load was started
                        // for, while the field is the page now shown.
                        if (position != DetailActivity.this.position) return;

                        imageView.setImageBitmap(resource);
                        nowBitMap = resource;
                        // Takes the text after the last '/', for example ".../photos/abc.jpg"
                        // gives "abc.jpg".
                        nowFileName = strDetailUrl.substring(strDetailUrl.lastIndexOf('/') + 1, strDetailUrl.length());

                        // This one profile URL is replaced by the site's home page before being
                        // shown.
                        if(strLinkUrl.equals("http://www.flickr.com/people/"))
                            txtLinkUrl.setText("http://www.flickr.com/");
                        else
                            txtLinkUrl.setText(strLinkUrl);

                        TextView mTextCCL = (TextView) findViewById(R.id.txtCCL);
                        mTextCCL.setText("Creative Commons License");
                        // Lets the zoom attacher re-measure for the new bitmap's size.
                        mAttacher.update();
                        progressBar.setVisibility(View.GONE);

                        // Started once the small image is in, so the detail image is the one that
                        // ends up in nowBitMap.
                        Glide.with(DetailActivity.this)
                                .load(strDetailUrl)
                                .asBitmap()
                                .into(new SimpleTarget<Bitmap>(){
                                    @Override
                                    public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        // Only nowBitMap changes here, so the view keeps the small
                                        // image while actions use the larger one.
                                        if (position == DetailActivity.this.position) nowBitMap = resource;

                                    }
                                });
                    }
                });


    }

    public void onSetWallpaper(View v){
        //firebase
        Bundle bundle=new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID,NowId);
        mFirebaseAnalytics.logEvent("DetailSetWallpaperClick",bundle);

        try {

            Uri uri = getImageUri(v.getContext(), nowBitMap);
            deletUri = uri;

            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            // These extras are only requests to whichever app handles ACTION_ATTACH_DATA, and that
            // app may ignore them.
            intent.putExtra("crop", true);
            intent.putExtra("scale", true);
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("set-as-wallpaper", true);
            intent.putExtra("setWallpaper", true);
            intent.setDataAndType(uri, "image/*");
            startActivityForResult(intent,77);
        }
        catch(Exception e){
            e.printStackTrace();
            Intent i = getIntent();
            finish();
            startActivity(i);

        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both share and wallpaper use code 77, and the row is deleted whatever result the other
        // app returned.
        if(requestCode == 77 && deletUri != null){
            getContentResolver().delete(deletUri, null, null);
        }
    }


    /**
     * Inserts the bitmap into the MediaStore under the title "Title" and returns the resulting
     * content Uri; callers are responsible for deleting it later.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        fixMediaDir();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage returns the new row's URI as a string.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Creates DCIM/Camera on external storage if it is absent, before getImageUri inserts into the
     * MediaStore.
     */
    void fixMediaDir() {
        File sd = Environment.getExternalStorageDirectory();

        if (sd != null) {
            File mediaDir = new File(sd, "DCIM/Camera");
            if(!mediaDir.exists()){
                mediaDir.mkdirs();
            }
        }

    }



    // 다운로드 버튼 클릭
    public void onDownload(View v){

        //firebase
        Bundle bundle=new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID,NowId);
        mFirebaseAnalytics.logEvent("DetailDownloadClick",bundle);

        new Download().execute();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Closes the activity when the storage permission requested in onCreate is refused or the
        // request is cancelled with empty results.
        if (requestCode ==  EXTERNAL_STORAGE_REQUEST) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // OK
            } else {
                // 권한이 없으면 종료
                finish();
            }
        }
    }

	public void onLinkUrlClicked(View v){
        //firebase
        Bundle bundle=new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID,NowId);
        mFirebaseAnalytics.logEvent("DetailLinkClick",bundle);


        // Uses the text that detailImageSet last placed in the view, so it follows the image
        // currently shown.
        String strLinkUrl = ((TextView) findViewById(R.id.txtLinkUrl)).getText().toString();

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strLinkUrl)));
    }


    /**
     * Saves nowBitMap as a JPEG under Pictures/MyWallpaper, showing a progress dialog while it
     * runs and a toast with the outcome when it ends.
     */
    private class Download extends AsyncTask<Void,Void,Void> {
        /**
         * Set only after the file has been written, closed and passed to the scanner, so the toast
         * reports failure on any exception or when the folder cannot be created.
         */
        boolean isSaved = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created only while the activity is alive, and onPostExecute checks the
            // same condition before dismissing it.
            if(!isFinishing()){
                pDialog = new ProgressDialog(DetailActivity.this);
                pDialog.setCanceledOnTouchOutside(false);
                pDialog.setMessage("Dowloading image ....");
                pDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {


            String state = Environment.getExternalStorageState();
            String directory = ""; //SDcard 경로
            // When external storage is not mounted, the path falls back to the system root
            // directory.
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                directory = Environment.getRootDirectory() + "/Pictures/MyWallpaper";
            } else {
                directory = Environment.getExternalStorageDirectory() + "/Pictures/MyWallpaper";
            }
            File saveFolder = new File(directory); //폴더 없으면 폴더 새로 생성
            // mkdirs also creates the parent Pictures folder when it is missing.
            if ((saveFolder.exists()) || (saveFolder.mkdirs())) {
                try {

                    File copyFile = new File(directory, nowFileName);
                    FileOutputStream mOutputStream = new FileOutputStream(copyFile);
                    nowBitMap.compress(Bitmap.CompressFormat.JPEG, 90, mOutputStream); // 폰에 저장

                    mOutputStream.flush();
                    mOutputStream.close();
                    // Registers the new file with the media scanner so gallery apps can list it.
                    scanFile(copyFile.getAbsolutePath());
                    isSaved = true;

                } catch (Exception E) {

                    return null;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (!isFinishing()) {
                pDialog.dismiss();
                Toast.makeText(getBaseContext(), isSaved ? "Success download image" : "Fail download image", Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Asks the media scanner to index one file and logs its path once the scan finishes.
     */
    private void scanFile(String path) {
        MediaScannerConnection.scanFile(DetailActivity.this, new String[] { path }, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.i("TAG", "Finished scanning " + path);
            }
        });
    }


}
