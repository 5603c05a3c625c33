/*
 * Starts the app by checking for a network, fetching configuration JSON on a background task and
 * handing the image lists to SwipeActivity. LoadJson first downloads a small JSON from the
 * string-resource URL that holds "imageDataUrl" and "patch". It then downloads the image catalog
 * from that URL only when it differs from the URL cached in the "pref" SharedPreferences, and
 * otherwise reuses the cached text. If a stage fails, it parses the bundled raw imagedata resource
 * instead. onPostExecute then prompts for an update, launches SwipeActivity with shuffled arrays,
 * or shows a server error dialog.
 */
package com.talralor.broccoliwallpapercar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView installs the content, so this
        // call has to stay above it.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_start);

        //globalVar.addFullAdCnt 초기화
        final GlobalVariable globalVar = ((GlobalVariable)getApplication());
        // Runs on every launch, before any list click in SwipeActivity, whose click handler
        // compares this counter against 3, 9 and 15 to decide when to show an interstitial.
        globalVar.setAddFullAdZero();

        //네트워크 체크
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Any non-null active network counts as online; its connected state is not inspected.
        boolean isConnected = activeNetwork != null;
        if (!isConnected){
            // Showing a dialog on a finishing activity can fail with a window token error, so the
            // dialog is skipped then.
            if (!isFinishing()) {
                AlertDialog.Builder ab = new AlertDialog.Builder(this);
                ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                ab.setMessage(R.string.msg_internet);
                ab.show();
            }
            // Returning here keeps LoadJson from starting; the activity ends only when the user
            // taps OK.
            return;
        }

        //json 다운로드하고 액티비티 실행
        LoadJson task = new LoadJson();
        // execute runs doInBackground off the main thread and then onPostExecute on it; the URL
        // string is the only element of urls.
        task.execute(getString(R.string.jsonurl));
    }

    private class LoadJson extends AsyncTask<String, String, Void>
    {
        /**
         * Stays 0 when the first download fails or has no integer "patch"; onPostExecute compares
         * it with the installed version code.
         */
        int nServerVersionCode = 0;

        @Override
        protected Void doInBackground(String... urls)
        {
            JSONObject jsonObject = null;
            HttpURLConnection conn = null;

            try{
                conn = (HttpURLConnection) new URL(urls[0]).openConnection();
                conn.setDoInput(true);
                conn.connect();

                // Lines are joined without their line breaks; valid JSON never has raw line breaks
                // inside strings, so parsing sees the same values.
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                jsonObject = new JSONObject(sb.toString());

            } catch (Exception e) {
                e.printStackTrace();

                // A null object here skips the catalog step and leads to the bundled resource
                // below.
                jsonObject = null;

            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            if (jsonObject != null) {
                SharedPreferences share = getSharedPreferences("pref", MODE_PRIVATE);
                // With the "None" default, the first run has nothing cached, so it downloads the
                // catalog unless the server URL is literally "None".
                String dataUrl = share.getString("ImageDataUrl","None");
                String dataStr ="";
                // If "imageDataUrl" is missing, serverUrl stays empty and differs from the cached
                // value. new URL("") then throws, dataStr stays empty, parsing it below fails, and
                // the bundled resource is used.
                String serverUrl ="";

                try {
                    serverUrl = jsonObject.getString("imageDataUrl");
                    nServerVersionCode = jsonObject.getInt("patch");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                //imagedataUrl이 이전과 다르면 가져오기
                if (!serverUrl.equals(dataUrl)) {
                    // Clearing conn first means that if opening the new URL throws, the finally
                    // block below does not disconnect the first connection a second time.
                    conn = null;
                    try {
                        conn = (HttpURLConnection) new URL(serverUrl).openConnection();
                        conn.setDoInput(true);
                        conn.connect();


                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                        StringBuffer sb = new StringBuffer();
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        dataStr = sb.toString();

                        try {
                            SharedPreferences.Editor edit = share.edit();
                            // The URL and the data are saved together in one commit, so the stored
                            // key matches the stored text. On a failed download neither is
                            // written, dataStr stays empty and the bundled resource is used.
                            edit.putString("ImageDataUrl",serverUrl);
                            edit.putString("ImageData",dataStr);
                            edit.commit();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
                else {
                    // An empty default means a missing cache fails to parse and falls through to
                    // the bundled resource.
                    dataStr = share.getString("ImageData", "");
                }
                try {
                    // An empty or malformed catalog string throws here and nulls jsonObject, which
                    // sends control to the bundled fallback.
                    jsonObject = new JSONObject(dataStr);
                } catch (Exception e) {
                    e.printStackTrace();
                    jsonObject = null;
                }
            }


            if (jsonObject == null) {
                // Reached when a download or a parse failed; the bundled catalog is copied into
                // memory one byte at a time before parsing.
                InputStream inputStream = getResources().openRawResource(R.raw.imagedata);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int c;

                try {
                    c = inputStream.read();
                    while (c != -1) {
                        out.write(c);
                        c = inputStream.read();
                    }
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Change the UTF-8 JSON into a Java object
                String JSONResp = out.toString();

                // Parse the JSON
                try {
                    jsonObject = new JSONObject(JSONResp);
                } catch(JSONException e) {
                    e.printStackTrace();
                }

            }


            if (jsonObject != null) {
                String strLang;
                // Only a Korean device locale selects the "ko" keys and every other language reads
                // "en", so each image and tab entry needs both keys.
                if (getResources().getConfiguration().locale.getLanguage().equals("ko")) {
                    strLang = "ko";
                } else {
                    strLang = "en";
                }


                JSONArray resultObj = null;
                JSONArray tabObj = null;
                try {
                    // If "image" is missing, the exception also skips "tab", which leaves both
                    // arrays null.
                    resultObj = jsonObject.getJSONArray("image");
                    tabObj = jsonObject.getJSONArray("tab");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // When the "image" array is missing, or an image or tab entry lacks a key, imageUrl
                // is null and onPostExecute shows the "Server Error : code 0001" dialog.
                if(resultObj != null) {
                    int length = resultObj.length();
                    // Both arrays are sized from the same length, so index i pairs an image with
                    // its category; shuffleArray relies on this.
                    imageUrl = new String[length];
                    imageCategory = new String[length];

                    for(int i=0;i < length;i++) {
                        try {
                            // The five fields are joined into one string with the "||7|7||"
                            // separator; SwipeActivity splits on the same separator and takes
                            // element 0 as the photo id.
                            imageUrl[i] = resultObj.getJSONObject(i).getString("photoid") + "||7|7||"
                                    + resultObj.getJSONObject(i).getString("thumburl") + "||7|7||"
                                    + resultObj.getJSONObject(i).getString("downurl") + "||7|7||"
                                    + resultObj.getJSONObject(i).getString("username") + "||7|7||"
                                    + resultObj.getJSONObject(i).getString("linkurl");

                            // This localized name is matched by exact string against the tab names
                            // in SwipeActivity.
                            imageCategory[i] = resultObj.getJSONObject(i).getString(strLang);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            imageUrl = null;
                            break;
                        }
                    }
                }

                if(tabObj != null) {
                    int length = tabObj.length();
                    tabCategory = new String[length];
                    for(int i=0;i < length;i++) {
                        try {
                            tabCategory[i] = tabObj.getJSONObject(i).getString(strLang);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            imageUrl = null;
                            break;
                        }
                    }
                }
            }


            // Results pass through the fields below rather than a return value, which is why the
            // result type is Void.
            return null;
        }

        /**
         * Runs on the main thread after doInBackground and reads nServerVersionCode and the arrays
         * it filled. Example: server patch 12 with installed code 11 prompts for an update, while
         * patch 11 or lower goes on to SwipeActivity.
         */
        protected void onPostExecute(Void result)
        {
            try {
                int nCurrentVersionCode = getVersionCode(getApplicationContext());
                if (nServerVersionCode > nCurrentVersionCode) {
                    if (!isFinishing()) {
                        AlertDialog.Builder ab = new AlertDialog.Builder(StartActivity.this);
                        ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The market scheme opens this package's store listing, and the
                                // activity then finishes so this build does not continue.
                                intent.setData(Uri.parse("market://details?id=com.talralor.broccoliwallpapercar"));
                                startActivity(intent);

                                finish();
                            }
                        });
                        ab.setMessage(R.string.msg_patch);
                        ab.show();
                        return;
                    }
                }
                else{
                    // imageUrl is non-null only when every image entry parsed and no tab entry
                    // failed.
                    if(imageUrl != null) {
                        shuffleArray();
                        Intent intent = new Intent(StartActivity.this, SwipeActivity.class);
                        // These keys must match the ones SwipeActivity reads: "imageUrl",
                        // "imageCategory" and "Category".
                        intent.putExtra("imageUrl", imageUrl);
                        intent.putExtra("imageCategory", imageCategory);
                        intent.putExtra("Category", tabCategory);
                        startActivity(intent);
                        finish();
                    }
                    else {
                        if (!isFinishing()) {
                            AlertDialog.Builder ab = new AlertDialog.Builder(StartActivity.this);
                            ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                            ab.setMessage("Server Error : code 0001");
                            ab.show();
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception restarts the screen by finishing and re-sending the intent that
                // launched it, which reruns the network check and LoadJson.
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        }

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * writes visible there.
         */
        String[] imageUrl= null;
        String[] imageCategory= null;
        String[] tabCategory= null;

        /**
         * Walks from the last index down and swaps each slot with a random earlier one, moving
         * imageUrl and imageCategory together so pairs stay aligned. Redrawing whenever index
         * equals i makes the result a single cycle, so with two or more entries no entry keeps its
         * original slot. Example for three entries: i=2 draws from 0..2 and redraws on 2, then i=1
         * draws until it gets 0.
         */
        protected void shuffleArray() {
            Random rnd = new Random();
            for (int i = imageUrl.length - 1; i > 0; i--)
            {
                int index = rnd.nextInt(i + 1);

                // same slot drawn: repeat this step until another index comes up
                if(i==index) {
                    // i++ cancels the loop's i-- so the same i is tried again with a fresh draw.
                    i++;
                    continue;
                }

                String tmpImageUrl = imageUrl[index];
                String tmpImageCategory = imageCategory[index];

                imageUrl[index] = imageUrl[i];
                imageCategory[index] = imageCategory[i];

                imageUrl[i] = tmpImageUrl;
                imageCategory[i] = tmpImageCategory;
            }
        }

        /**
         * Returns -1 when the package lookup fails, which any server patch value of 0 or more
         * exceeds.
         */
        public int getVersionCode(Context context){
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                return packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                return -1;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
