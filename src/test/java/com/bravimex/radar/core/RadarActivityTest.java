package com.bravimex.radar.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravimex_apps.apeappsbillinglibrary.PremiumHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import studio.StudioServer;

@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {
    private StudioServer server;
    private ActivityController<RadarActivity> controller;
    private RadarActivity radar;

    @Before
    public void pointHttpAtStandIn() throws Exception {
        // Built with port 0, and the port actually used is then read back with getPort for the
        // proxy setting.
        server = new StudioServer(0);
        // HttpURLConnection honours these system properties for http URLs, so every plain-http
        // request, whatever its host, goes to the local server; https requests would not.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        // AsyncTasks run at once on the calling thread, so a post is done when its tick is.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopStandIn() {
        // Stops the server after each test; the proxy properties stay set, and the next @Before
        // replaces them.
        server.stop();
    }

    @Test
    public void launchShowsSpinningNeedleReadoutsAndBanner() {
        // Robolectric's default animation state is enough for the needle; the readouts need two
        // seconds of looper time before they have text.
        launch();
        View needle = radar.findViewById(R.id.ivRadarNeedle);
        assertEquals(6000, needle.getAnimation().getDuration());
        assertTrue(needle.getAnimation().hasStarted());
        tick(2);
        assertFalse(text(R.id.tvReadoutLeft).isEmpty());
        assertFalse(text(R.id.tvReadoutRight).isEmpty());
        ViewGroup ads = radar.findViewById(R.id.adContainer);
        // Child 0 of adContainer is the placeholder TextView added by
        // BannerAdHelper.showBannerAndBlend.
        assertEquals("Advertisement", ((TextView) ads.getChildAt(0)).getText().toString());
    }

    @Test
    public void wordIsShownStoredListedAndCleared() {
        // Seeded with last_update 1000 to 1004, so "five" is the newest of these and "one" the
        // oldest.
        storeWords("one", "two", "three", "four", "five");
        launch();
        String word = waitForWord();
        assertTrue(Arrays.asList(radar.getString(R.string.word_list).split(",")).contains(word));
        // storedWords is ordered by last_update descending, so index 0 is the word just shown.
        assertEquals(word, storedWords().get(0));
        // The side menu lists the newest five stored words in upper case, one a line; newestFive
        // reads the database after the launch, so it includes the word just stored.
        assertEquals(String.join("\n", newestFive()).toUpperCase(), text(R.id.side_menu_recent_communications_listing));
        // After pause, five more seconds must clear the word from the screen.
        controller.pause();
        tick(5);
        assertEquals("", text(R.id.tvRadarWords));
    }

    @Test
    public void lastWordOfTheListIsDrawnToo() {
        launch();
        String[] words = radar.getString(R.string.word_list).split(",");
        // Advances one minute at a time for up to an hour of radar time and stops as soon as the
        // word_list's final entry has been stored, so the assertion fails only if that word never
        // comes.
        for (int minute = 0; minute < 60 && !storedWords().contains(words[words.length - 1]); minute++) {
            tick(60);
        }
        assertTrue(storedWords().contains(words[words.length - 1]));
    }

    @Test
    public void speakResultsSpeaksWordsUntilUnchecked() {
        launch();
        // Taken right after launch, so this is the engine the activity created.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        String word = waitForWord();
        assertEquals(word, tts.getLastSpokenText());
        radar.findViewById(R.id.cb_speak_results).performClick();
        assertFalse(prefs().getBoolean("allow_tts", true));
        // Clearing first makes a later null mean that nothing was spoken after the box was
        // unchecked.
        tts.clearLastSpokenText();
        // Lets the current word expire so that waitForWord returns a newly drawn word, not the one
        // already on screen.
        tick(6);
        waitForWord();
        assertNull(tts.getLastSpokenText());
    }

    @Test
    public void gainToggleSwitchesNeedleAndSweep() {
        launch();
        View needle = radar.findViewById(R.id.ivRadarNeedle);
        // The first click switches to the red needle and halves the sweep to 3000 ms; the second
        // click restores 6000 ms.
        radar.findViewById(R.id.ivToggle).performClick();
        assertEquals(R.drawable.radar_needle_red, needleImage());
        assertEquals(3000, needle.getAnimation().getDuration());
        radar.findViewById(R.id.ivToggle).performClick();
        assertEquals(R.drawable.radar_needle, needleImage());
        assertEquals(6000, needle.getAnimation().getDuration());
    }

    @Test
    public void settingsOpensSideMenuAndAnActionClosesIt() {
        launch();
        DrawerLayout drawer = radar.findViewById(R.id.drawer_layout);
        radar.findViewById(R.id.ivShowSettings).performClick();
        // The drawer opens on the END side; without settle its slide would not finish, because no
        // frames are drawn.
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        radar.findViewById(R.id.btn_share_app).performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.END));
    }

    @Test
    public void trackerGrantedTakesFixAndDeniedTurnsOff() throws Exception {
        launch();
        // The last known network fix is set before permission is granted, because granting is what
        // makes the activity read it.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, networkFix(51.5, -0.12));
        View ghostTracker = radar.findViewById(R.id.btn_ghost_tracker);
        assertFalse(ghostTracker.isEnabled());
        radar.findViewById(R.id.cb_enable_tracker).performClick();
        assertEquals(RadarActivity.PERMISSION_REQUEST_LOCATION, shadowOf(radar).getLastRequestedPermission().requestCode);
        // Both the shadow grant and the callback are given; the callback alone would leave the
        // permission denied for any check the activity makes.
        shadowOf(radar.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(51.5, (double) field("currentLat"), 0);
        assertEquals(-0.12, (double) field("currentLon"), 0);
        assertTrue(ghostTracker.isEnabled());

        // The same callback with a denial must undo everything: uncheck the box, store
        // allow_location false and disable Ghost Tracker.
        shadowOf(radar.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertFalse(((android.widget.CheckBox) radar.findViewById(R.id.cb_enable_tracker)).isChecked());
        assertFalse(prefs().getBoolean("allow_location", true));
        assertFalse(ghostTracker.isEnabled());
    }

    @Test
    public void wordsArePostedWithTheFixOnly() {
        // Granted before launch, so checking the box needs no permission round trip.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        launch();
        radar.findViewById(R.id.cb_enable_tracker).performClick();
        waitForWord();
        // With the tracker on but no fix yet, a new word must not be posted.
        assertTrue(server.getWords().isEmpty());

        // simulateLocation delivers the fix to the activity's listeners; tick(6) then lets the
        // current word expire so the next one is posted with it.
        shadowOf(locationManager()).simulateLocation(networkFix(51.5, -0.12));
        tick(6);
        String word = waitForWord();
        Map<String, String> posted = server.getWords().get(0);
        assertEquals(word, posted.get("w"));
        // Coordinates arrive as the decimal strings of the doubles, for example -0.12 as "-0.12".
        assertEquals("51.5", posted.get("la"));
        assertEquals("-0.12", posted.get("lo"));
        assertEquals(radar.getString(R.string.radar_database_id), posted.get("a"));
        assertEquals(prefs().getString("senderid", ""), posted.get("p"));
    }

    @Test
    public void ghostTrackerMapListsThisRadarsWords() throws Exception {
        // Stored before launch so that Ghost Tracker is enabled without going through the
        // permission steps.
        prefs().edit().putBoolean("allow_location", true).commit();
        launch();
        // Nothing posted yet, so the map shows map_empty.
        assertEquals(radar.getString(R.string.map_empty), openMap());

        // post sends radar id "7" twice and "8" once.
        post("boo", "7");
        post("cold", "7");
        post("other", "8");
        // Only the two words posted for id 7 are expected, the later one first, so this assertion
        // relies on radar_database_id being "7" and on the server filtering by a.
        assertEquals("COLD  51.5, -0.12\nBOO  51.5, -0.12", openMap());

        // With the server gone the map request fails; MapActivity catches the exception and falls
        // back to map_empty.
        server.stop();
        assertEquals(radar.getString(R.string.map_empty), openMap());
    }

    @Test
    public void shareSendsAppLinkAndRecentWords() {
        storeWords("boo", "cold");
        launch();
        // The link ApeAppsPromotion.getShareURL builds when the installer is neither Google Play
        // nor the Amazon Appstore.
        String shareUrl = "http://www.studio.example/apps/com.bravimex.radar.core";
        radar.findViewById(R.id.btn_share_app).performClick();
        Intent app = shadowOf(radar).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, app.getAction());
        assertEquals(shareUrl, app.getStringExtra(Intent.EXTRA_TEXT));

        // A second started intent is read here; getNextStartedActivity returns each started intent
        // once, in order.
        radar.findViewById(R.id.side_menu_btn_share_recent_no_facebook).performClick();
        Intent words = shadowOf(radar).getNextStartedActivity();
        // The expected text is the header, the newest five words in upper case joined by ", ", a
        // blank line, then the app link.
        assertEquals(radar.getString(R.string.recent_words_header) + "\n"
                        + String.join(", ", newestFive()).toUpperCase() + "\n\n" + shareUrl,
                words.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void loggedOutShowsNonFacebookSharing() {
        launch();
        // With no Facebook login, the Facebook share and like views stay hidden and the plain
        // share buttons and info are shown.
        assertEquals(View.GONE, radar.findViewById(R.id.share_button).getVisibility());
        assertEquals(View.GONE, radar.findViewById(R.id.like_view).getVisibility());
        assertEquals(View.VISIBLE, radar.findViewById(R.id.side_menu_btn_share_recent_no_facebook).getVisibility());
        assertEquals(View.VISIBLE, radar.findViewById(R.id.btn_share_app).getVisibility());
        assertEquals(View.VISIBLE, radar.findViewById(R.id.side_menu_facebook_info).getVisibility());
    }

    @Test
    public void fanmailInterstitialAndSocialLinks() {
        launch();
        radar.findViewById(R.id.btn_fanmail).performClick();
        // The fanmail button opens a mailto intent, which is ACTION_SENDTO.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(radar).getNextStartedActivity().getAction());

        radar.findViewById(R.id.btn_show_interstitial).performClick();
        // The interstitial appears as a dialog, so the latest dialog must be showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        radar.findViewById(R.id.btn_social_twitter).performClick();
        Intent link = shadowOf(radar).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(radar.getString(R.string.social_link_twitter), link.getDataString());
        // Only the Twitter link is checked; the G+ button must stay hidden.
        assertEquals(View.GONE, radar.findViewById(R.id.btn_social_gplus).getVisibility());
    }

    @Test
    public void removeAdsStaysUnpaidUntilAPurchaseCompletes() throws Exception {
        launch();
        ViewGroup ads = radar.findViewById(R.id.adContainer);
        radar.findViewById(R.id.btn_remove_ads).performClick();
        // Clicking while unpaid shows a toast containing "can't" and changes nothing: premium
        // stays false and the banner stays.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("can't"));
        PremiumHelper premium = (PremiumHelper) field("ph");
        assertFalse(premium.getIsPremium());
        assertEquals(1, ads.getChildCount());

        // Completing a purchase must remove the banner view and hide the remove-ads button, with
        // no restart needed.
        premium.completePurchase("Google Play");
        assertEquals(0, ads.getChildCount());
        assertEquals(View.GONE, radar.findViewById(R.id.btn_remove_ads).getVisibility());
    }

    @Test
    public void senderIdIsMadeOnceAndKept() {
        launch();
        // "0" is only the default for a missing key, so a value different from it shows that
        // launch stored a sender id.
        String senderId = prefs().getString("senderid", "0");
        assertFalse(senderId.equals("0"));
        // A full destroy followed by a fresh launch must reuse the stored id and not make a new
        // one.
        controller.pause().stop().destroy();
        launch();
        assertEquals(senderId, prefs().getString("senderid", "0"));
    }

    @Test
    public void postBodyIsFormEncoded() throws Exception {
        launch();
        Method encode = RadarActivity.class.getDeclaredMethod("getPostDataString", HashMap.class);
        encode.setAccessible(true);
        HashMap<String, String> params = new HashMap<>();
        // An empty map encodes to an empty string, with no stray "&" or "=".
        assertEquals("", encode.invoke(radar, params));
        params.put("w", "hi there&x=é");
        params.put("p", "42");
        // HashMap order is unspecified, so the pairs are checked as a set; for example, "hi
        // there&x=é" must become "hi+there%26x%3D%C3%A9" in form encoding with UTF-8.
        List<String> pairs = Arrays.asList(((String) encode.invoke(radar, params)).split("&"));
        assertEquals(2, pairs.size());
        assertTrue(pairs.contains("w=hi+there%26x%3D%C3%A9"));
        assertTrue(pairs.contains("p=42"));
    }

    @Test
    public void wordWithQuoteIsStoredIntact() throws Exception {
        launch();
        Method insert = RadarActivity.class.getDeclaredMethod("insertWordIntoList", String.class);
        insert.setAccessible(true);
        // An apostrophe must reach the database unchanged, which checks that the word is stored as
        // a value and not pasted into SQL text.
        insert.invoke(radar, "O'Neil");
        assertEquals("O'Neil", storedWords().get(0));
    }

    @Test
    public void binaryReadoutKeepsTheNewestFortyDigits() {
        launch();
        String before = "";
        // Ticks for up to ten minutes, stopping once the bottom readout holds 40 characters.
        for (int second = 0; second < 600 && before.length() < 40; second++) {
            tick(1);
            before = text(R.id.tvReadoutBottom);
        }
        tick(20);
        String after = text(R.id.tvReadoutBottom);
        assertTrue(after.matches("[01]{40}"));
        boolean shifted = false;
        for (int dropped = 1; dropped < 40; dropped++) {
            // Checks whether before moved left by some amount from 1 to 39: for dropped = 20,
            // before's last 20 digits must be after's first 20.
            shifted |= before.substring(dropped).equals(after.substring(0, 40 - dropped));
        }
        assertTrue(shifted);
    }

    private void launch() {
        // setup runs create, start, resume and makes the activity visible, so its timers and views
        // are live.
        controller = Robolectric.buildActivity(RadarActivity.class).setup();
        radar = controller.get();
    }

    private void tick(int seconds) {
        // Advances the main looper's clock and runs every task due in that span.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** Runs the radar until a new word is on screen; words come about every 16 s. */
    private String waitForWord() {
        // 1800 one-second steps, the 30 minutes named in the error.
        for (int second = 0; second < 1800; second++) {
            tick(1);
            if (!text(R.id.tvRadarWords).isEmpty()) {
                return text(R.id.tvRadarWords);
            }
        }
        throw new AssertionError("no word in 30 minutes");
    }

    /** Robolectric draws no frames, so the drawer's slide is stepped here as drawing would. */
    private void settle(DrawerLayout drawer) {
        // Three one-second steps, each followed by computeScroll, which moves the drawer toward
        // its target as a drawn frame would.
        for (int frame = 0; frame < 3; frame++) {
            tick(1);
            drawer.computeScroll();
        }
    }

    private String text(int id) {
        return ((TextView) radar.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        // Must use the same name and mode as the app, or the test reads a different, empty file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    private Object field(String name) throws Exception {
        // getDeclaredField finds only fields declared in RadarActivity itself, not inherited ones.
        Field field = RadarActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(radar);
    }

    private int needleImage() {
        // getCreatedFromResId gives the resource the drawable was loaded from, which tells the red
        // needle from the plain one.
        return shadowOf(((android.widget.ImageView) radar.findViewById(R.id.ivRadarNeedle)).getDrawable()).getCreatedFromResId();
    }

    private LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private Location networkFix(double lat, double lon) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        return fix;
    }

    private void answerPermission(int result) {
        // Called directly because Robolectric records the permission request but does not answer
        // it on its own.
        radar.onRequestPermissionsResult(RadarActivity.PERMISSION_REQUEST_LOCATION,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{result});
    }

    /** Words in the app's wordlist table, newest first. */
    private List<String> storedWords() {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("radarapp", Context.MODE_PRIVATE, null);
        List<String> words = new ArrayList<>();
        // Ordered by last_update descending, so index 0 is the newest word; the cursor is closed
        // by try-with-resources before the database.
        try (Cursor c = db.rawQuery("select word_text from wordlist order by last_update desc", null)) {
            while (c.moveToNext()) {
                words.add(c.getString(0));
            }
        }
        db.close();
        return words;
    }

    /** The launch itself runs the radar for some seconds, so a word of its own may be among them. */
    private List<String> newestFive() {
        List<String> words = storedWords();
        // min keeps subList in range when fewer than five words are stored.
        return words.subList(0, Math.min(5, words.size()));
    }

    /** Stores words as earlier launches would have, oldest first. */
    private void storeWords(String... words) {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("radarapp", Context.MODE_PRIVATE, null);
        // Created if absent so seeding works before the app has ever opened the database; the
        // columns must match what the app reads.
        db.execSQL("create table if not exists wordlist(_id integer primary key,word_text varchar,last_update integer);");
        for (int i = 0; i < words.length; i++) {
            ContentValues row = new ContentValues();
            row.put("word_text", words[i]);
            // 1000 plus the index gives each later argument a larger timestamp, so the last word
            // passed is the newest.
            row.put("last_update", 1000 + i);
            db.insert("wordlist", null, row);
        }
        db.close();
    }

    /** Posts a word to the stand-in server as a radar with that id would. */
    private void post(String word, String radarId) throws Exception {
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                new java.net.URL("http://www.studio.example/radars/app_resource.php?t=1").openConnection();
        conn.setDoOutput(true);
        // The body is not URL-encoded, so callers must pass words with no "&", "=" or spaces.
        conn.getOutputStream().write(("w=" + word + "&la=51.5&lo=-0.12&a=" + radarId + "&p=1").getBytes("UTF-8"));
        assertEquals(200, conn.getResponseCode());
    }

    /** Clicks Ghost Tracker, starts the map it asks for and returns what the map lists. */
    private String openMap() {
        radar.findViewById(R.id.btn_ghost_tracker).performClick();
        Intent intent = shadowOf(radar).getNextStartedActivity();
        // The click must target MapActivity; the same intent is then used to build it.
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        // One tick lets the map's background fetch finish and its result reach the view before the
        // text is read.
        tick(1);
        return ((TextView) map.findViewById(R.id.tvMapWords)).getText().toString();
    }
}
