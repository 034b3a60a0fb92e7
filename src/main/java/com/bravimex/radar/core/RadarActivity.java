/*
 * Drives a simulated radar screen: a rotating needle, plus a CountDownTimer that ticks every 20 ms
 * and at random shows blip images, changes the readout numbers and picks a word from a string
 * resource. The screen also has a side drawer with sharing, social, ad and settings controls. Each
 * picked word triggers a vibration, is optionally spoken with TextToSpeech, and is stored in a
 * local SQLite table whose five newest rows feed the drawer listing and the share text. When
 * location is allowed and a fix exists, the word is also posted to a server with the coordinates
 * and a per-install sender id. Location comes from GoogleApiClient when the platform string is "2"
 * and from the network LocationManager provider otherwise; it is torn down in onStop and rebuilt
 * in onStart. onCreate must run the init methods before linkLayouts, because linkLayouts reads the
 * premium helper and later steps read the views it binds.
 */
package com.bravimex.radar.core;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravimex.apps.library.AnalyticsHelper;
import com.bravimex.apps.library.ApeAppsPromotion;
import com.bravimex.apps.library.BannerAdHelper;
import com.bravimex.apps.library.FanmailHelper;
import com.bravimex.apps.library.InterstitialHelper;
import com.bravimex.apps.library.ThemeSetter;
import com.bravimex_apps.apeappsbillinglibrary.PremiumHelper;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.LikeView;
import com.facebook.share.widget.ShareButton;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class RadarActivity extends AppCompatActivity
        implements TextToSpeech.OnInitListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code passed to requestPermissions in setLocation and matched in
     * onRequestPermissionsResult; results for any other code are ignored there.
     */
    public static final int PERMISSION_REQUEST_LOCATION = 143;
    private LikeView fbLikeView;
    private ShareButton fbShareButton;
    private LoginButton loginButton;
    /**
     * Starts as "" in initFacebook, so a profile with a non-empty name always counts as a change
     * in setupFacebookUser.
     */
    private String loggedFacebookName;
    /**
     * Gates re-enabling the Facebook share button in onResume, openMenu and each word tick, and
     * picks which share buttons showHideFacebookElements displays.
     */
    private boolean facebookLogged;
    private TextView tvMessage, tvLeft, tvRight, tvBottom, side_menu_header, side_menu_recent_communications_header,
            side_menu_ghost_speak_header, side_menu_ghost_tracker_header, side_menu_recent_communications_listing,
            facebookPitch;
    private Typeface tf;
    private RotateAnimation anim;
    private ImageView ivNeedle, btnGainChange, ivShowSettings, ivFacebook, ivGooglePlus, ivYoutube, ivTwitter;
    /**
     * False until the first changeGain call; it selects both the needle image and the needle's
     * rotation period.
     */
    private boolean gainOn;
    private CheckBox cb_enable_tracker, cb_speak_results;
    private Button btn_ghost_tracker, btn_remove_ads, nonFacebookShareWords, nonFacebookShareApp
            , fanmailButton, btn_show_interstitial;
    private RelativeLayout colorWrapper, adContainer;
    private DrawerLayout drawer_layout;
    private Vibrator v;
    private SharedPreferences app_preferences;
    /**
     * Per-install random id read from preferences in initPreferences and sent as the "p" field
     * with every posted word.
     */
    private String current_sender_id;
    /**
     * Both stay 0.0 until a location arrives; sendWordToServer treats exactly (0, 0) as "no fix"
     * and skips the request.
     */
    private double currentLat, currentLon;
    /**
     * Loaded from preferences in initPreferences and rewritten by the drawer checkboxes;
     * allowLocation is also cleared when permission is denied.
     */
    private boolean allowLocation, allowTTS;
    private Location mLastLocation;
    private LocationListener locationListener;
    private LocationManager locationManager;
    private GoogleApiClient mGoogleApiClient;
    private AnalyticsHelper ah;
    private ApeAppsPromotion aap;
    private BannerAdHelper bah;
    private InterstitialHelper ih;
    private PremiumHelper ph;
    private RadarApplication application;
    /**
     * Rolling string of random 0/1 digits shown in the bottom readout, trimmed to its last 40
     * characters in onTick.
     */
    private String binaryList = "";
    private SQLiteDatabase notetasticDB;
    private String sql;
    /**
     * Comma-separated uppercase list of the five newest words, rebuilt by updateWordList and used
     * as share text by both share paths.
     */
    private String displayWordList;
    private boolean wordShowed;
    /**
     * Set when the map is opened and consumed once by the next onResume, which then offers an
     * interstitial.
     */
    private boolean backFromMap = false;
    private ProfileTracker profileTracker;
    private CallbackManager callbackManager;
    /**
     * A new timer is created in every onResume and cancelled in onPause, so ticks run only while
     * the activity is in the foreground.
     */
    private RadarBliper bliper;
    private TextToSpeech mTts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Placeholder only; updateWordList, later in this method, replaces it from the database
        // before the user can reach any share button.
        displayWordList = "test1, word2, test3, word4";

        application = (RadarApplication) getApplication();
        aap = application.getApeAppsPromotion();
        ah = application.getAnalyticsHelper();

        ah.trackScreen("Radar Core v" + getString(R.string.radar_core) + " for Android",
                true);
        ah.trackInstall(aap.getMarketName());
        ah.trackCustomScreen("UA-00000000-0", getString(R.string.app_name));
        // A resource value of "0" means there is no second tracking id; any other value is tracked
        // as an extra property.
        if (!getString(R.string.supplemental_analytics).contentEquals("0")) {
            ah.trackCustomScreen(getString(R.string.supplemental_analytics), getString(R.string.app_name));
        }

        // These init steps touch no views, so they can run before setContentView; initMonetization
        // must come before linkLayouts, which calls ph.getIsPremium().
        initFacebook();
        initDatabase();
        initPreferences();

        initMonetization();

        // The theme is applied before super.onCreate so the window is created with it; the bar
        // colouring that follows needs the window to exist.
        ThemeSetter.setThemeNoTitlebar(this, getString(R.string.theme_color));
        super.onCreate(savedInstanceState);
        ThemeSetter.setNavAndStatusBar(this, getString(R.string.theme_color));
        // The hardware volume keys then adjust the media stream, which is the default output
        // stream for TextToSpeech.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.main);

        // Views must be bound here first: setupFacebookUser toggles the share, like and plain
        // share buttons, and the checkbox setups read and wire the two checkboxes.
        linkLayouts();
        printHashKey();
        setupFacebookUser();
        setupTrackerCheckbox();
        setupTTSCheckbox();
        aap.presentRateIfTime(this);
        if (aap.updateReady()) {
            aap.presentUpdate(this);
        }
        // Engine setup is asynchronous; onInit receives the status and sets the language only on
        // success.
        mTts = new TextToSpeech(this, this);
        juiceUpAnimation();

        updateWordList();

        // A banner is shown only to non-premium users and only when demo_mode is exactly "N"; any
        // other demo_mode value shows none.
        if (!ph.getIsPremium()) {
            if (getString(R.string.demo_mode).contentEquals("N")) {
                bah.showBannerAndBlend(adContainer, ThemeSetter.darkenColor(getString(R.string.theme_color)));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        bah.onResume();
        ih.onResume();
        ph.onResume();

        // Facebook
        AppEventsLogger.activateApp(this);

        // 99999999 ms (about 27.8 hours) with a 20 ms interval gives roughly 50 onTick calls per
        // second for the whole visit.
        bliper = new RadarBliper(99999999, 20);
        bliper.start();

        if (facebookLogged) {
            if (fbShareButton != null) {
                fbShareButton.setEnabled(true);
                Log.d(getString(R.string.app_name), "Enabling Share Button!");
            }
        }

        // The flag is cleared before it is used, so at most one interstitial chance follows each
        // map visit; premium users skip it, and the call is deferred by 500 ms after resume.
        if (backFromMap) {
            backFromMap = false;
            if (!ph.getIsPremium()) {
                if (ih != null) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ih.chanceToShowOneTimeNonAdmobInterstitial();
                        }
                    }, 500);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        // Location starts only when the tracker option is on; because onStop tears location down,
        // each start reconnects from scratch.
        if (allowLocation) {
            setLocation();
        }
        super.onStart();
    }

    @Override
    protected void onPause() {
        bah.onPause();
        ih.onPause();
        // Stops the ticks, so no words are picked, spoken, stored or posted while the activity is
        // paused.
        bliper.cancel();
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onDestroy() {
        // Releases the speech engine; mTts is null only if onCreate never reached the line that
        // creates it.
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
        bah.onDestroy();
        ph.onDestroy();
        super.onDestroy();
        // Stops the tracker so profile changes no longer call setupFacebookUser on this destroyed
        // activity.
        profileTracker.stopTracking();
    }

    @Override
    protected void onStop() {
        // Mirrors the platform split in continueSettingLocation; nulling the fields makes the next
        // continueSettingLocation build fresh objects instead of reusing stale ones.
        if (aap.getPlatform().contentEquals("2")) {
            if (mGoogleApiClient != null) {
                mGoogleApiClient.disconnect();
                mGoogleApiClient = null;
            }
        } else {
            if (locationManager != null) {
                try {
                    // If removeUpdates throws SecurityException, the catch leaves both fields set,
                    // and they are reused on the next start.
                    locationManager.removeUpdates(locationListener);
                    locationListener = null;
                    locationManager = null;
                } catch (SecurityException e) {
                    // Do Nothing
                }
            }
        }
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the login flow started by the Facebook LoginButton never
        // reports back to the callback registered in initFacebook.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void initFacebook() {
        loggedFacebookName = "";
        facebookLogged = false;
        // The SDK must be initialised before CallbackManager and LoginManager are used on the next
        // lines.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        // Login success only reads the token; the UI is updated through the ProfileTracker below,
        // not from these callbacks.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        loginResult.getAccessToken();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    }
                });
        // Runs setupFacebookUser on every profile change, including login and logout, until
        // onDestroy calls stopTracking.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                setupFacebookUser();
            }
        };
    }

    private void setupFacebookUser() {
        // A null profile means no one is logged in: the state is reset and the plain share
        // controls are shown.
        Profile profile = Profile.getCurrentProfile();
        if (profile == null) {
            loggedFacebookName = "";
            facebookLogged = false;
        } else {
            facebookLogged = true;
            // Null when called before linkLayouts; here it is always bound, because onCreate calls
            // this method after linkLayouts.
            if (fbShareButton != null) {
                fbShareButton.setEnabled(true);
                Log.d(getString(R.string.app_name), "Enabling Share Button!");
            }
            // Returns early when the same name is already recorded, so repeated calls with an
            // unchanged profile skip showHideFacebookElements; only a new or changed name, or a
            // null profile, reaches it.
            if (!(loggedFacebookName.contentEquals(profile.getName()))) {
                loggedFacebookName = profile.getName();
            } else {
                return;
            }
        }

        showHideFacebookElements();
    }

    private void linkLayouts() {
        // The font is loaded once and applied to the readouts, drawer headers and checkboxes
        // further down.
        tf = Typeface.createFromAsset(getAssets(), "fonts/slab.ttf");
        setupSocialButtons();
        drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        loginButton = (LoginButton) findViewById(R.id.login_button);
        fbShareButton = (ShareButton) findViewById(R.id.share_button);
        fbLikeView = (LikeView) findViewById(R.id.like_view);
        nonFacebookShareWords = (Button) findViewById(R.id.side_menu_btn_share_recent_no_facebook);
        nonFacebookShareApp = (Button) findViewById(R.id.btn_share_app);
        fanmailButton = (Button) findViewById(R.id.btn_fanmail);
        btn_ghost_tracker = (Button) findViewById(R.id.btn_ghost_tracker);
        btn_remove_ads = (Button) findViewById(R.id.btn_remove_ads);
        btn_show_interstitial = (Button) findViewById(R.id.btn_show_interstitial);
        facebookPitch = (TextView) findViewById(R.id.side_menu_facebook_info);
        tvMessage = (TextView) findViewById(R.id.tvRadarWords);
        tvLeft = (TextView) findViewById(R.id.tvReadoutLeft);
        tvRight = (TextView) findViewById(R.id.tvReadoutRight);
        tvBottom = (TextView) findViewById(R.id.tvReadoutBottom);
        side_menu_header = (TextView) findViewById(R.id.side_menu_header);
        side_menu_recent_communications_header = (TextView) findViewById(R.id.side_menu_recent_communications_header);
        side_menu_ghost_speak_header = (TextView) findViewById(R.id.side_menu_ghost_speak_header);
        side_menu_ghost_tracker_header = (TextView) findViewById(R.id.side_menu_ghost_tracker_header);
        side_menu_recent_communications_listing = (TextView) findViewById(R.id.side_menu_recent_communications_listing);
        cb_enable_tracker = (CheckBox) findViewById(R.id.cb_enable_tracker);
        cb_speak_results = (CheckBox) findViewById(R.id.cb_speak_results);
        ivNeedle = (ImageView) findViewById(R.id.ivRadarNeedle);
        btnGainChange = (ImageView) findViewById(R.id.ivToggle);
        ivShowSettings = (ImageView) findViewById(R.id.ivShowSettings);
        colorWrapper = (RelativeLayout) findViewById(R.id.rl_color_wrapper);
        adContainer = (RelativeLayout) findViewById(R.id.adContainer);

        // The page id is built from app_name, lowercased, with spaces turned into hyphens; for
        // example "My Radar" becomes "my-radar". The Facebook share button below builds the same
        // slug.
        fbLikeView.setObjectIdAndType("http://pages.studio.example/" + getString(R.string.app_name).toLowerCase().replace(" ", "-") + "/"
                , LikeView.ObjectType.PAGE);

        // Plain share intent, used when not logged in to Facebook; it sends only the store URL.
        nonFacebookShareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, aap.getShareURL());
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                closeMenu();
            }
        });

        // Reads displayWordList at click time, so the shared text always holds the list from the
        // latest updateWordList call.
        nonFacebookShareWords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recent_words_header) + "\n" + displayWordList + "\n\n" + aap.getShareURL());
                sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.recent_words_header));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name_localized));
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                closeMenu();
            }
        });

        fbShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link content is rebuilt on every click, so its description is the current
                // recent-word list rather than the one present when linkLayouts ran.
                ShareDialog shareDialog = new ShareDialog(RadarActivity.this);
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentTitle(getString(R.string.recent_words_header))
                        .setContentDescription(displayWordList)
                        .setContentUrl(Uri.parse("http://pages.studio.example/" + getString(R.string.app_name).toLowerCase().replace(" ", "-") + "/"))
                        .setImageUrl(Uri.parse(getString(R.string.app_icon_url)))
                        .build();
                shareDialog.show(linkContent);
                closeMenu();
            }
        });

        // "Y" wires the fan-mail button; any other value hides it.
        if (getString(R.string.show_fanmail).contentEquals("Y")) {
            fanmailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ah.trackEvent("Fan Mail", "Requested", getString(R.string.app_name), true);
                    FanmailHelper.PresentFanmail(RadarActivity.this, getString(R.string.app_name_localized));
                    closeMenu();
                }
            });
        } else {
            fanmailButton.setVisibility(View.GONE);
        }

        btn_show_interstitial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ah.trackEvent("Interstitial", "Requested", getString(R.string.app_name), true);
                ih.showInterstitial();
                closeMenu();
            }
        });


        // Starts true, and each rule below can only turn it off: premium or demo "Y"; platform "2"
        // with both Google Play resources "0"; or platform "3" with amazon_premium "0". For
        // example, platform "1", not premium and demo "N" keeps the button.
        boolean showRemoveAds = true;

        if (ph.getIsPremium() || getString(R.string.demo_mode).contentEquals("Y")) {
            showRemoveAds = false;
        }

        if (aap.getPlatform().contentEquals("2") && getString(R.string.gplay_premium).contentEquals("0") && getString(R.string.gplay_subscription).contentEquals("0")) {
            showRemoveAds = false;
        }

        if (aap.getPlatform().contentEquals("3") && getString(R.string.amazon_premium).contentEquals("0")) {
            showRemoveAds = false;
        }

        if (!showRemoveAds) {
            btn_remove_ads.setVisibility(View.GONE);

        } else {
            btn_remove_ads.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ah.trackEvent("Menu Item", "Selected", "Remove Advertising", true);
                    // This label is used only for the analytics impression; it defaults to the
                    // first value and is replaced for platforms "2" and "3".
                    String market = "PayPal";
                    if (aap.getPlatform().contentEquals("2")) {
                        market = "Google Play";
                    }

                    if (aap.getPlatform().contentEquals("3")) {
                        market = "Amazon Appstore";
                    }
                    ah.trackProductImpression(getString(R.string.app_name) + " Premium Upgrade", market);
                    // Completion of the upgrade comes back through the listener set in
                    // initMonetization, which hides this button and clears the banner.
                    ph.removeAds();
                    closeMenu();
                }
            });
        }

        btnGainChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeGain();
            }
        });

        ivShowSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenu();
            }
        });

        btn_ghost_tracker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before leaving so the next onResume knows the user came back from the map.
                backFromMap = true;
                Intent mapIntent = new Intent(RadarActivity.this, MapActivity.class);
                startActivity(mapIntent);
                closeMenu();
            }
        });

        // theme_color must be a colour string Color.parseColor accepts, such as "#RRGGBB";
        // otherwise it throws IllegalArgumentException during onCreate.
        colorWrapper.setBackgroundColor(Color.parseColor(getString(R.string.theme_color)));

        tvMessage.setTypeface(tf);
        tvLeft.setTypeface(tf);
        tvRight.setTypeface(tf);
        tvBottom.setTypeface(tf);
        side_menu_header.setTypeface(tf);
        side_menu_recent_communications_header.setTypeface(tf);
        side_menu_ghost_speak_header.setTypeface(tf);
        cb_speak_results.setTypeface(tf);
        side_menu_ghost_tracker_header.setTypeface(tf);
        cb_enable_tracker.setTypeface(tf);

        // Chooses one of two ARGB text colours for the four readouts, based on ThemeSetter's
        // verdict for the theme colour: translucent black or nearly opaque white.
        if (ThemeSetter.getForegroundDark(getString(R.string.theme_color))) {
            tvMessage.setTextColor(Color.parseColor("#aa000000"));
            tvLeft.setTextColor(Color.parseColor("#aa000000"));
            tvRight.setTextColor(Color.parseColor("#aa000000"));
            tvBottom.setTextColor(Color.parseColor("#aa000000"));
        } else {
            tvMessage.setTextColor(Color.parseColor("#eeffffff"));
            tvLeft.setTextColor(Color.parseColor("#eeffffff"));
            tvRight.setTextColor(Color.parseColor("#eeffffff"));
            tvBottom.setTextColor(Color.parseColor("#eeffffff"));
        }
    }

    private void setupSocialButtons() {
        ivFacebook = (ImageView) findViewById(R.id.btn_social_facebook);
        ivGooglePlus = (ImageView) findViewById(R.id.btn_social_gplus);
        ivYoutube = (ImageView) findViewById(R.id.btn_social_youtube);
        ivTwitter = (ImageView) findViewById(R.id.btn_social_twitter);

        // Each social link resource uses "0" to hide its icon; any other value is opened as a URL
        // by openURL when the icon is tapped.
        if (getString(R.string.social_link_facebook).contentEquals("0")) {
            ivFacebook.setVisibility(View.GONE);
        } else {
            ivFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openURL(getString(R.string.social_link_facebook));
                    closeMenu();
                }
            });
        }

        if (getString(R.string.social_link_gplus).contentEquals("0")) {
            ivGooglePlus.setVisibility(View.GONE);
        } else {
            ivGooglePlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openURL(getString(R.string.social_link_gplus));
                    closeMenu();
                }
            });
        }

        if (getString(R.string.social_link_twitter).contentEquals("0")) {
            ivTwitter.setVisibility(View.GONE);
        } else {
            ivTwitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openURL(getString(R.string.social_link_twitter));
                    closeMenu();
                }
            });
        }

        if (getString(R.string.social_link_youtube).contentEquals("0")) {
            ivYoutube.setVisibility(View.GONE);
        } else {
            ivYoutube.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openURL(getString(R.string.social_link_youtube));
                    closeMenu();
                }
            });
        }
    }

    private void juiceUpAnimation() {
        // One full turn from 0 to 359 degrees about the image centre, at constant speed, repeating
        // forever; 6000 ms per turn at normal gain.
        anim = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(6000);
        ivNeedle.startAnimation(anim);
    }

    private void openURL(String url) {
        // Passes the URI to whatever app handles ACTION_VIEW; startActivity throws
        // ActivityNotFoundException if none does.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    private void showHideFacebookElements() {
        // The two branches swap between the Facebook share and like controls and the plain share
        // buttons plus the pitch text, so exactly one set is visible.
        if (loginButton != null) {
            if (facebookLogged) {
                fbShareButton.setVisibility(View.VISIBLE);
                fbShareButton.setEnabled(true);
                Log.d(getString(R.string.app_name), "Enabling Share Button!");
                fbLikeView.setVisibility(View.VISIBLE);

                nonFacebookShareWords.setVisibility(View.GONE);
                nonFacebookShareApp.setVisibility(View.GONE);
                facebookPitch.setVisibility(View.GONE);
            } else {
                fbShareButton.setVisibility(View.GONE);
                fbLikeView.setVisibility(View.GONE);

                nonFacebookShareWords.setVisibility(View.VISIBLE);
                nonFacebookShareApp.setVisibility(View.VISIBLE);
                facebookPitch.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onInit(int status) {
        // US English is set only when the engine reports success; otherwise the engine's language
        // is left as it was.
        if (status == TextToSpeech.SUCCESS) {
            mTts.setLanguage(Locale.US);
        }
    }

    private void doTTS(String text) {
        // These are plain substring replacements applied in order, so "5lbs" is spoken as "5
        // pounds" and any "oz" inside a word is replaced too. QUEUE_FLUSH drops any utterance
        // still pending.
        String textToSay = text.replace("lbs", " pounds").replace("oz", " ounces").replace("BAC", "blood alcohol content");
        try {
            mTts.speak(textToSay, TextToSpeech.QUEUE_FLUSH, null);
        } catch (Exception e) {
            // Just in case TTS is broky
        }
    }

    private void printHashKey() {
        // Print out the key hash of each signing certificate
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getApplicationContext().getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // "SHA" selects SHA-1 in the Java security providers; one hash is logged at error
                // level for each signing certificate.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // DEFAULT adds a trailing line break. The result is the key hash format the
                // Facebook SDK uses to match the signing certificate.
                Log.e(getString(R.string.app_name), new String(Base64.encode(md.digest(), Base64.DEFAULT)));
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("name not found", e1.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
    }

    private void updateWordList() {
        // The database is opened for each refresh and closed at the end; the query returns the
        // five rows with the largest last_update, newest first.
        notetasticDB = openOrCreateDatabase("radarapp", SQLiteDatabase.OPEN_READWRITE, null);
        sql = "select _id,word_text from wordlist order by last_update desc limit 5;";

        Cursor c = notetasticDB.rawQuery(sql, null);

        String noteText;
        displayWordList = "";
        String sidebarRecents = "";
        if (c != null && c.moveToFirst()) {
            // Builds two forms of the same words: comma-space for share text and newline for the
            // drawer, with no separator after the last word. Rows "boo" and "cold" give "BOO,
            // COLD" and "BOO\nCOLD"; an empty table leaves both strings as "".
            for (int i = 0; i < c.getCount(); i++) {
                noteText = c.getString(c.getColumnIndex("word_text"));
                displayWordList += noteText.toUpperCase();
                sidebarRecents += noteText.toUpperCase();
                if (i < (c.getCount() - 1)) {
                    displayWordList += ", ";
                    sidebarRecents += "\n";
                }
                c.moveToNext();
            }
        }
        c.close();
        side_menu_recent_communications_listing.setText(sidebarRecents);
        notetasticDB.close();
    }

    private void initDatabase() {
        // The table is created only if missing, so earlier words survive relaunches; the integer
        // primary key _id is assigned automatically on insert.
        notetasticDB = openOrCreateDatabase("radarapp", SQLiteDatabase.OPEN_READWRITE, null);
        notetasticDB.setVersion(1);
        sql = "create table if not exists wordlist(_id integer primary key,word_text varchar,last_update integer);";
        notetasticDB.execSQL(sql);
        notetasticDB.close();
    }

    private void insertWordIntoList(String word) {
        // sqlEscapeString wraps the word in single quotes and doubles any inner quote, so it's
        // becomes 'it''s'. last_update gets the current epoch milliseconds, the value
        // updateWordList sorts by.
        String uvalue = DatabaseUtils.sqlEscapeString(word);
        notetasticDB = openOrCreateDatabase("radarapp", SQLiteDatabase.OPEN_READWRITE, null);
        sql = "insert into wordlist(word_text,last_update) values("
                + uvalue + "," + System.currentTimeMillis() + ");";
        notetasticDB.execSQL(sql);
        notetasticDB.close();
    }

    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        // Builds a form-urlencoded body: pairs are joined with "&", and keys and values are
        // URL-encoded as UTF-8, so w="a b" becomes "w=a+b". Pair order follows HashMap iteration,
        // not insertion order.
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    private void initPreferences() {
        app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
        // "0" is the unset sentinel: a random id from 0 to 999999998 is stored with commit and
        // read back. If nextInt returns 0, the stored "0" is replaced again on the next launch.
        current_sender_id = app_preferences.getString("senderid", "0");
        if (current_sender_id.contentEquals("0")) {
            Random rand = new Random();
            int n = rand.nextInt(999999999);

            SharedPreferences.Editor editor = app_preferences.edit();
            editor.putString("senderid", Integer.toString(n));
            editor.commit();

            current_sender_id = app_preferences.getString("senderid", "0");
        }
        // Location tracking defaults to off and speech defaults to on when no preference has been
        // saved.
        allowLocation = app_preferences.getBoolean("allow_location", false);
        allowTTS = app_preferences.getBoolean("allow_tts", true);
    }

    private void setupTTSCheckbox() {
        // The saved state is applied before the listener is attached, so restoring it neither
        // rewrites preferences nor closes the drawer.
        if (allowTTS) {
            cb_speak_results.setChecked(true);
        } else {
            cb_speak_results.setChecked(false);
        }
        cb_speak_results.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                allowTTS = checked;
                // commit writes synchronously, so the new value is stored before the drawer
                // closes.
                SharedPreferences.Editor editor = app_preferences.edit();
                editor.putBoolean("allow_tts", allowTTS);
                editor.commit();
                closeMenu();
            }
        });
    }


    private void setupTrackerCheckbox() {
        if (allowLocation) {
            // As with the speech checkbox, the initial state is set before the listener exists, so
            // startup does not trigger setLocation from here.
            cb_enable_tracker.setChecked(true);
        } else {
            cb_enable_tracker.setChecked(false);
        }
        cb_enable_tracker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The choice is saved, the map button is updated and the drawer is closed;
                // enabling starts location at once instead of waiting for onStart. Disabling only
                // clears the flag, and location teardown waits for onStop.
                allowLocation = checked;
                SharedPreferences.Editor editor = app_preferences.edit();
                editor.putBoolean("allow_location", allowLocation);
                editor.commit();
                toggleTrackerButton();
                closeMenu();
                if (allowLocation) {
                    setLocation();
                }
            }
        });
        toggleTrackerButton();
    }

    private void toggleTrackerButton() {
        // The map button is usable only while tracking is allowed.
        if (allowLocation) {
            btn_ghost_tracker.setEnabled(true);
        } else {
            btn_ghost_tracker.setEnabled(false);
        }
    }

    private void changeGain() {
        // Gain on uses the red needle and 3000 ms per turn, twice the normal speed; gain off
        // restores 6000 ms and the plain needle.
        if (!gainOn) {
            btnGainChange.setImageResource(R.drawable.gain_on);
            gainOn = true;
            anim.setDuration(3000);
            ivNeedle.setImageResource(R.drawable.radar_needle_red);
        } else {
            btnGainChange.setImageResource(R.drawable.gain_off);
            gainOn = false;
            anim.setDuration(6000);
            ivNeedle.setImageResource(R.drawable.radar_needle);
        }
        // The animation is restarted so the new duration takes effect; the needle begins again
        // from 0 degrees.
        ivNeedle.startAnimation(anim);
    }

    private void openMenu() {
        // The share button is re-enabled each time the drawer opens while a Facebook user is
        // logged in.
        if (facebookLogged) {
            if (fbShareButton != null) {
                fbShareButton.setEnabled(true);
                Log.d(getString(R.string.app_name), "Enabling Share Button!");
            }
        }
        // The drawer slides from the END edge; closeMenu closes the same edge.
        drawer_layout.openDrawer(Gravity.END);
    }

    private void closeMenu() {
        drawer_layout.closeDrawer(Gravity.END);
    }

    private void initMonetization() {
        String admobBanner = getString(R.string.admob_banner);
        String admobInterstitial = getString(R.string.admob_interstitial);
        String mobfox = getString(R.string.mobfox);
        String amazon = getString(R.string.amazon);
        String facebook = getString(R.string.facebook_banner);
        String facebookInterstitial = getString(R.string.facebook_interstitial);
        String gplayPremium = getString(R.string.gplay_premium);
        String gplaySub = getString(R.string.gplay_subscription);
        String amazonPremium = getString(R.string.amazon_premium);
        String paypalPremium = getString(R.string.paypal_id);

        String apeMarket = getString(R.string.ape_market_id);
        String tapitBanner = getString(R.string.tapit_banner);
        String tapitInterstitial = getString(R.string.tapit_interstitial);


        // All three helpers take the platform string plus resource ids; they must exist before
        // linkLayouts and onResume call into them.
        bah = new BannerAdHelper(this, aap.getPlatform(), apeMarket, admobBanner, mobfox, amazon, facebook, tapitBanner);
        ih = new InterstitialHelper(this, aap.getPlatform(), mobfox, admobInterstitial, amazon, facebookInterstitial, tapitInterstitial);
        ph = new PremiumHelper(this, aap.getPlatform(), paypalPremium, gplaySub, gplayPremium, amazonPremium);

        ih.setShowNoMessages(true);

        // On upgrade: records a 1.99 transaction, then clears the banner, hides the remove-ads
        // button and thanks the user. adContainer is null until linkLayouts runs, and in that case
        // nothing on screen changes.
        ph.setOnPremiumUpgradedListener(new PremiumHelper.onPremiumUpgradedListener() {
            @Override
            public void onPremiumUpgraded(String marketplace) {
                ah.trackProductTransaction(getString(R.string.app_name) + " Premium Upgrade", marketplace, 1.99);

                if (adContainer != null) {
                    adContainer.removeAllViews();
                    btn_remove_ads.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "Thank you for your support!", Toast.LENGTH_LONG).show();
                }
            }
        });

        // The helpers' own onCreate is called only after they are configured, including the
        // upgrade listener above.
        ih.onCreate();
        ph.onCreate();
    }

    private void setLocation() {
        // A runtime permission check is needed only on Android M and later; earlier versions go
        // straight on to continueSettingLocation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // When the system asks for an explanation, a dialog is shown: "Ok" requests the
                // permission, while "Deny" or cancelling continues without it, leaving the
                // SecurityException handlers to cope.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Location");
                    builder.setCancelable(true);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                        PERMISSION_REQUEST_LOCATION);
                            }
                        }
                    });
                    builder.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            continueSettingLocation();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            continueSettingLocation();
                        }
                    });

                    builder.setMessage(getString(R.string.permission_request));
                    builder.create().show();

                } else {
                    // Without a rationale the request goes out directly, and the result arrives in
                    // onRequestPermissionsResult.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            PERMISSION_REQUEST_LOCATION);
                }

            } else {
                // Permission is already granted, so location setup proceeds immediately.
                continueSettingLocation();
            }
        } else {
            continueSettingLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_LOCATION: {
                // An empty grantResults array, as with an interrupted request, is handled the same
                // as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    continueSettingLocation();
                } else {
                    // Unchecking the box also fires its listener if it was checked, which saves
                    // false, disables the map button and closes the drawer; the lines after save
                    // false again with apply, which writes asynchronously.
                    cb_enable_tracker.setChecked(false);
                    allowLocation = false;
                    SharedPreferences.Editor editor = app_preferences.edit();
                    editor.putBoolean("allow_location", allowLocation);
                    editor.apply();
                }
            }
        }
    }

    private void continueSettingLocation() {
        Log.d(getString(R.string.app_name), "Setting Location");
        // Platform "2" builds and connects the GoogleApiClient once, and the result arrives in
        // onConnected or onConnectionFailed. Other platforms create the manager and listener once
        // and reuse them until onStop nulls them.
        if (aap.getPlatform().contentEquals("2")) {
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
                mGoogleApiClient.connect();
                Log.d(getString(R.string.app_name), "Doing Location Connection");
            }
        } else {
            if (locationManager == null) {
                locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

                // Define a listener that responds to location updates
                locationListener = new LocationListener() {
                    // Each update overwrites both coordinates, which the next posted word then
                    // uses.
                    public void onLocationChanged(Location location) {
                        Log.d(getString(R.string.app_name), "Got a new location!");
                        currentLat = location.getLatitude();
                        currentLon = location.getLongitude();
                    }

                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    public void onProviderEnabled(String provider) {
                    }

                    public void onProviderDisabled(String provider) {
                    }
                };
            }
            // Uses the network provider only; updates arrive at most every 1000 ms and for moves
            // of at least 1 metre, and any last known location seeds the coordinates immediately.
            String locationProvider = LocationManager.NETWORK_PROVIDER;

            try {
                Location lastKnownLocation = locationManager.getLastKnownLocation(locationProvider);
                locationManager.requestLocationUpdates(locationProvider, 1000, 1, locationListener);

                if (lastKnownLocation != null) {
                    currentLat = lastKnownLocation.getLatitude();
                    currentLon = lastKnownLocation.getLongitude();
                } else {
                    Log.d(getString(R.string.app_name), "No last known location!");
                }
            } catch (SecurityException e) {
                // Without permission these calls throw SecurityException; clearing allowLocation
                // stops word posting, but the saved preference and the checkbox are left
                // unchanged.
                allowLocation = false;
            }
        }
    }


    @Override
    public void onConnected(Bundle bundle) {
        try {
            // Reads only the last known location, once per connection; this path requests no
            // updates, so the coordinates stay at that fix until the next connect. A
            // SecurityException leaves mLastLocation as it was.
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        } catch (SecurityException e) {
            // Do Nothing
        }
        if (mLastLocation != null) {
            currentLat = mLastLocation.getLatitude();
            currentLon = mLastLocation.getLongitude();
            Log.d(getString(R.string.app_name), "Got location!");
        } else {
            Log.d(getString(R.string.app_name), "No last known location!");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(getString(R.string.app_name), "Disconnecting location!");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(getString(R.string.app_name), "Location connection failed!");
    }


    /**
     * Posts one word with the current coordinates off the UI thread; the word is params[0].
     */
    private class sendWordToServer extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String response = "";
            // Exactly (0, 0) means no fix yet, and "" is returned without any request.
            if (currentLat == 0 && currentLon == 0) {

            } else {
                // Form fields: w is the word, la and lo are the coordinates, a is the
                // radar_database_id resource and p is the per-install sender id.
                HashMap<String, String> postDataParams = new HashMap<>();
                postDataParams.put("w", params[0]);
                postDataParams.put("la", Double.toString(currentLat));
                postDataParams.put("lo", Double.toString(currentLon));
                postDataParams.put("a", getString(R.string.radar_database_id));
                postDataParams.put("p", current_sender_id);

                String requestURL = "http://www.studio.example/radars/app_resource.php?t=1";

                try {
                    URL url = new URL(requestURL);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Connect and read both give up after 15 seconds, and the catch below then
                    // handles the exception.
                    conn.setReadTimeout(15000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    // The body is written and its stream closed before getResponseCode, which
                    // sends the request and waits for the status.
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(getPostDataString(postDataParams));

                    writer.flush();
                    writer.close();
                    os.close();
                    int responseCode = conn.getResponseCode();

                    // The body is read only on HTTP 200, with lines concatenated and no
                    // separators; any other status yields "".
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String line;
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            response += line;
                        }
                        br.close();
                    } else {
                        response = "";
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    // Any failure is printed, and the response stays "" or holds whatever was read
                    // before the error.
                    e.printStackTrace();
                }
                Log.d(getString(R.string.app_name), "Post Success: " + response);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * A CountDownTimer whose ticks drive every random effect on the radar screen; it touches views
     * directly from onTick.
     */
    private class RadarBliper extends CountDownTimer {
        public RadarBliper(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // The blip is hidden at construction, so each resume starts without the previous
            // session's blip on screen.
            ImageView blip = (ImageView) findViewById(R.id.ivRadarBlip);
            blip.setVisibility(View.GONE);
        }

        @Override
        public void onFinish() {
            ImageView blip = (ImageView) findViewById(R.id.ivRadarBlip);
            blip.setVisibility(View.GONE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Random rand = new Random();
            // Values below 20 occur on 1 percent of ticks. Values 1 to 6 show the matching blip
            // image (6 in 2000, so about one blip every 6.7 s at 50 ticks a second); 0 and 7 to 19
            // hide it.
            int blipper = rand.nextInt(2000);

            if (blipper < 20) {
                ImageView blip = (ImageView) findViewById(R.id.ivRadarBlip);
                blip.setVisibility(View.VISIBLE);
                switch (blipper) {
                    case 1:
                        blip.setImageResource(R.drawable.radar_blip_1);
                        break;
                    case 2:
                        blip.setImageResource(R.drawable.radar_blip_2);
                        break;
                    case 3:
                        blip.setImageResource(R.drawable.radar_blip_3);
                        break;
                    case 4:
                        blip.setImageResource(R.drawable.radar_blip_4);
                        break;
                    case 5:
                        blip.setImageResource(R.drawable.radar_blip_5);
                        break;
                    case 6:
                        blip.setImageResource(R.drawable.radar_blip_6);
                        break;
                    default:
                        blip.setVisibility(View.GONE);
                        break;
                }
            }

            // About 1 tick in 800, roughly every 16 seconds at 50 ticks a second. The list comes
            // from splitting the word_list resource on commas, and nextInt keeps the index within
            // the array.
            if (rand.nextInt(800) == 5) {
                String[] word_array = getString(R.string.word_list).split(",");
                blipper = rand.nextInt(word_array.length);
                if (blipper < word_array.length) {
                    tvMessage.setText(word_array[blipper]);
                    try {
                        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        v.vibrate(200);
                    } catch (Exception e) {

                    }
                    // The text is cleared 5000 ms later; if another word appears within that time,
                    // the earlier runnable clears the newer word early.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvMessage.setText("");
                        }
                    }, 5000);

                    wordShowed = true;
                    if (allowTTS) {
                        doTTS(word_array[blipper]);
                    }

                    // A request is attempted only when location is allowed, and sendWordToServer
                    // still skips it when there is no fix.
                    if (allowLocation) {
                        new sendWordToServer().execute(word_array[blipper]);
                    }

                    // The word is stored first and the list refreshed after, so the drawer and
                    // share text include it; both steps open the database on the UI thread.
                    insertWordIntoList(word_array[blipper]);

                    if (facebookLogged) {
                        if (fbShareButton != null) {
                            fbShareButton.setEnabled(true);
                            Log.d(getString(R.string.app_name), "Enabling Share Button!");
                        }
                    }

                    updateWordList();
                }
            }

            // The left readout changes on about 1 tick in 10 (around 5 a second), the right on
            // about 1 in 2 (around 25 a second); both show values from 0 to 99999999.
            if (rand.nextInt(10) == 5) {
                blipper = rand.nextInt(100000000);
                tvLeft.setText(Integer.toString(blipper));
            }

            if (rand.nextInt(2) == 1) {
                blipper = rand.nextInt(100000000);
                tvRight.setText(Integer.toString(blipper));
            }

            // About 1 tick in 50, roughly once a second, appends a random bit; when the string
            // reaches 41 characters the oldest is dropped, so the last 40 remain.
            if (rand.nextInt(50) == 5) {
                blipper = rand.nextInt(2);
                binaryList += Integer.toString(blipper);
                if (binaryList.length() > 40) {
                    binaryList = binaryList.substring(1);
                }
                tvBottom.setText(binaryList);
            }
        }
    }
}
