/*
 * Fetches this radar's posted words over HTTP and shows them as text, one "WORD  latitude,
 * longitude" line each. onCreate applies the theme, inflates the layout and starts a background
 * task. The task sends a GET request with the radar's database id, keeps only the response lines
 * that have exactly three tab-separated fields, and builds the display text from them. Its
 * onPostExecute puts that text into tvMapWords, or the map_empty string when nothing was kept.
 */
package com.bravimex.radar.core;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.bravimex.apps.library.ThemeSetter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Ghost tracker map: lists the words that radars of this app posted to the studio's server,
 * newest first, each with its coordinates.
 */
public class MapActivity extends AppCompatActivity {
    private TextView tvMapWords;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-titlebar theme call comes before super.onCreate and the bar colouring after it;
        // keep that order when adding setup here.
        ThemeSetter.setThemeNoTitlebar(this, getString(R.string.theme_color));
        super.onCreate(savedInstanceState);
        ThemeSetter.setNavAndStatusBar(this, getString(R.string.theme_color));
        setContentView(R.layout.map);
        tvMapWords = (TextView) findViewById(R.id.tvMapWords);
        // The task starts only after tvMapWords is assigned, because onPostExecute writes to that
        // field.
        new getWordsFromServer().execute();
    }

    /**
     * Fetches this radar's words, one a line as "word, latitude and longitude", tab-separated.
     */
    private class getWordsFromServer extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Starts empty and only grows, so a failed connection, a non-200 reply or a reply with
            // no usable line all end as "", which onPostExecute turns into map_empty; an exception
            // partway through reading keeps the lines read so far.
            String response = "";
            try {
                // t=2 selects the listing request; the radar id is URL-encoded as a query value so
                // any character in it stays inside the a parameter.
                URL url = new URL("http://www.studio.example/radars/app_resource.php?t=2&a="
                        + URLEncoder.encode(getString(R.string.radar_database_id), "UTF-8"));

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                // Any other status skips reading entirely, leaving response empty.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    while ((line = br.readLine()) != null) {
                        String[] fields = line.split("\t");
                        // Lines with more or fewer than three fields are dropped silently; for
                        // example "boo\t51.5\t-0.12" becomes "BOO  51.5, -0.12" plus a newline.
                        if (fields.length == 3) {
                            response += fields[0].toUpperCase() + "  " + fields[1] + ", " + fields[2] + "\n";
                        }
                    }
                    br.close();
                }
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(getString(R.string.app_name), "Map words: " + response);
            // trim drops the trailing newline of the last line, and an empty or blank response
            // becomes "", the case onPostExecute checks for.
            return response.trim();
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so touching the view here is allowed.
            tvMapWords.setText(result.isEmpty() ? getString(R.string.map_empty) : result);
        }
    }
}
