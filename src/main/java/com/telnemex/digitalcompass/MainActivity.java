/*
 * Runs a compass screen. It registers the magnetometer plus one of the gravity, accelerometer or
 * orientation sensors, and turns their readings into a whole-degree azimuth in onSensorChanged. At
 * most once per second it rotates the compass image and writes a direction label. A GPS mode swaps
 * the image for a WebView that shows text from LocationService; once started, a handler chain
 * refreshes that text every 10 seconds. Notes built from the current compass label or GPS text are
 * saved through DBlib and listed as HTML in the same WebView, whose JavaScript calls back into
 * deleteNote and shareNote. The flags show_rotate_image, is_gps_running, waiting and
 * load_save_info decide which screen is visible and whether the refresh may overwrite the WebView.
 */
package com.telnemex.digitalcompass;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

/**
 * The sensor callbacks drive the compass, the item-selected callback only records a colour name,
 * and the click callback serves the save and GPS buttons.
 */
public class MainActivity extends AppCompatActivity implements SensorEventListener,
        AdapterView.OnItemSelectedListener,
        View.OnClickListener {

    private static final float FILTER_ALPHA = 0.99f;
    private final float[] accelerometerValues = new float[3];
    private final float[] magnetometerValues = new float[3];
    private final float[] orientation = new float[3];
    private final float[] rotMatR = new float[9];
    private final float[] rotMatI = new float[9];
    ImageView imageView;
    DBlib dblib;

    private Sensor accelerometerSensor;
    private Sensor magneticFieldSensor;
    private Sensor rotationSensor;
    /**
     * Last degree drawn by rotate; a new reading must differ from it by more than 1 degree to
     * redraw.
     */
    private float mCurrentDegree = 0f;
    private String color = "Blue";
    private String language = "English";
    private int color_pos;
    private int change_time = 0;
    private boolean show_admob = false;
    private boolean show_startapp = false;
    private int no_sensor = 0;
    /**
     * Created while the activity is constructed, so its runnables run on that thread's looper;
     * onDestroy clears every pending GPS refresh from it.
     */
    private final Handler handler = new Handler();
    /**
     * The activity itself, passed to DBlib, dialogs and LocationService.
     */
    private final Context context = this;
    private Sensor mAccelerometer;
    private FirebaseAnalytics mFirebaseAnalytics;
    private boolean adloaded = false;
    private int total_show = 0;
    private boolean waiting = false;
    private AdView myAdView;
    private AdView topAdView;
    private WebView myWebView;
    InterstitialAd mInterstitialAd;
    /**
     * Latest gravity or accelerometer vector (gData) and magnetometer vector (mData).
     * getRotationMatrix needs both, so each handler keeps the other's last copy.
     */
    float[] gData = new float[3];
    float[] mData = new float[3];
    float[] rMat = new float[9];
    float[] iMat = new float[9];

    /**
     * Set from the return value of registerListener in registerSensor and read by unregisterSensor
     * to decide which listeners to remove.
     */
    boolean haveGravity = false;
    boolean haveAccelerometer = false;
    boolean haveMagnetometer = false;
    boolean haveRotationVector = false;
    boolean haveOrientation = false;
    private Sensor mGravity;
    private Sensor mMagnetometer;
    private Sensor mRotationVector;
    private Sensor mOrientation;

    private SensorManager sensorManager;
    private Sensor mSensor;
    /**
     * True only when the magnetometer and one partner sensor registered; it gates rotation and
     * whether the compass image may be shown again.
     */
    boolean support = false;


    String gps_config_file = "digitalcompass-gps.ini";
    String color_config_file = "digitalcompass-color.ini";
    /**
     * True while the compass screen is visible, false on the GPS or saved-notes screen.
     */
    private boolean show_rotate_image;
    private boolean new_method;


    /**
     * Azimuth in whole degrees, kept in 0..359 by the modulo in onSensorChanged.
     */
    private int mAzimuth = 0;
    /**
     * Time in milliseconds of the last display update, used for the one-second throttle.
     */
    private long currentTimeStamp = 0;
    /**
     * Set to 1 only when ReadTextTask reads exactly "1", otherwise 0.
     */
    private int status;
    /**
     * Start angle for the next rotation animation, equal to 360 minus the degree drawn last, so
     * each animation continues from where the previous one stopped.
     */
    private int rotate_degree = 0;

    /**
     * Language code recorded at first launch and carried between restarts in the intent extra;
     * showLanguage uses it to pick which label array to show.
     */
    String default_lang = "";

    /**
     * Last GPS text shown. It is saved as a "G" note and checked for the latitude label before
     * saving is allowed.
     */
    String gps_info = "";
    /**
     * Last compass label built by getPositionText, saved as a "C" note.
     */
    String rotate_info = "";
    boolean is_gps_running = false;
    /**
     * True while the saved-notes list is in the WebView, so the auto refresh does not replace it.
     */
    boolean load_save_info = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        MobileAds.initialize(this,
                "YOUR_ADMOB_APP_ID");


        getSupportActionBar().setTitle(R.string.app_name);

        imageView = findViewById(R.id.imageview);
        imageView.setImageResource(R.drawable.compass);
        ImageView arrow = findViewById(R.id.arrowview);
        arrow.setImageResource(R.drawable.arrow);


        // refresh() copies the existing extra into the new intent, so default_lang keeps the
        // language found at first launch even after changelang sets a new default locale.
        if ((getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("default_lang"))) {
            default_lang = getIntent().getExtras().getString("default_lang");
        } else {
            default_lang = Locale.getDefault().getLanguage();
            getIntent().putExtra("default_lang", Locale.getDefault().getLanguage());
        }

        show_rotate_image = true;

        myAdView = findViewById(R.id.myadView);
        // The emulator and the listed devices are registered as test devices, so they receive test
        // ads from this banner request.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("6562346142B5904411ACCEB87BF2B54D")
                .addTestDevice("08F7FAD25C1E38C9EA4C924AE52B64BE")
                .addTestDevice("AE2BC3DBD8329A4FE5C5AAD3633000BC")
                .addTestDevice("84B1CFAFCD372016B4C523606E42FBC4")
                .addTestDevice("CD16133BC319C348E5817F3A43DE8C79")
                .build();
        myAdView.loadAd(adRequest);

        // A separate request with the same test devices is used for the interstitial.
        AdRequest requestIns = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("6562346142B5904411ACCEB87BF2B54D")
                .addTestDevice("08F7FAD25C1E38C9EA4C924AE52B64BE")
                .addTestDevice("AE2BC3DBD8329A4FE5C5AAD3633000BC")
                .addTestDevice("84B1CFAFCD372016B4C523606E42FBC4")
                .addTestDevice("CD16133BC319C348E5817F3A43DE8C79")
                .build();


        mInterstitialAd = new InterstitialAd(getApplicationContext());
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        // adloaded is raised when an interstitial arrives and cleared when it is closed;
        // LongOperation checks isLoaded() directly instead.
        mInterstitialAd.setAdListener(new AdListener() {
                                          @Override
                                          public void onAdLoaded() {
                                              adloaded = true;
                                          }

                                          @Override
                                          public void onAdFailedToLoad(int errorCode) {

                                          }

                                          @Override
                                          public void onAdClosed() {
                                              adloaded = false;
                                          }
                                      }
        );



        mInterstitialAd.loadAd(requestIns);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The screen is locked to portrait, so get_remap_cord normally sees ROTATION_0, but it
        // still handles the other rotations.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Button btnsave = findViewById(R.id.btnsave);
        btnsave.setOnClickListener(this);

        Button btnGPS = findViewById(R.id.gpsButton);
        btnGPS.setOnClickListener(this);


        myWebView = findViewById(R.id.webview);
        WebSettings webSettings = myWebView.getSettings();
        // JavaScript must be on because the saved-notes HTML calls the bridge added below.
        webSettings.setJavaScriptEnabled(true);
        myWebView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });

        WebAppInterface myJavaScriptInterface
                = new WebAppInterface(getApplicationContext());

        // Page scripts reach WebAppInterface through the global name "Android", for example
        // Android.delete_note(id).
        myWebView.addJavascriptInterface(
                myJavaScriptInterface, "Android");

        dblib = new DBlib(context);
        // Runs last because on failure showerrormsg needs imageView and the text view. The method
        // returns its own local result, which is stored in the field here.
        support = registerSensor();
    }


    /**
     * Called from the JavaScript bridge, which does not run on the UI thread. The delete and the
     * reload are posted to the UI thread because the WebView may only be touched there, and
     * reloading the whole list removes the deleted row from view.
     */
    public void deleteNote(int id) {
        runOnUiThread(new Runnable() {
            public void run() {
                dblib.deleteNote(id);
                myWebView.loadData(dblib.readAllSaveInfo(context), "text/html; charset=UTF-8", null);

            }
        });

    }

    /**
     * Reads the note's "info" and "subject" columns by id, logs the share, and opens the system
     * chooser with them as text and subject.
     */
    public void shareNote(int id) {
        runOnUiThread(new Runnable() {
            public void run() {
                String info = dblib.getNote(id, "info");
                String subject = dblib.getNote(id, "subject");

                set_log("sharenote");
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share) + " " + "Note" + " " + getString(R.string.via)));

            }
        });

    }


    /**
     * Example: a device with a magnetometer and an accelerometer but no gravity sensor. The
     * gravity registration returns false, the accelerometer registers, support becomes true, and
     * the orientation sensor is never tried.
     */
    public boolean registerSensor() {
        boolean support = false;
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // magnetometer
        mMagnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // The magnetometer is required. After it, only the first of gravity, accelerometer and
        // orientation that registers is used. registerListener returns false when getDefaultSensor
        // found no sensor.
        haveMagnetometer = sensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        if (haveMagnetometer) {
            if (support == false) {
                // gravity sensor
                mGravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                haveGravity = sensorManager.registerListener(this, mGravity, SensorManager.SENSOR_DELAY_NORMAL);
                if (haveGravity)
                    support = true;
            }
            if (support == false) {
                // accelerometer
                mAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                haveAccelerometer = sensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                if (haveAccelerometer)
                    support = true;
            }
            if (support == false) {
                // orientation sensor
                mOrientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                haveOrientation = sensorManager.registerListener(this, mOrientation, SensorManager.SENSOR_DELAY_NORMAL);
                if (haveOrientation)
                    support = true;
            }

        }
        // On failure every listener that did register is removed, and the compass is replaced by
        // the error text.
        if (!support) {
            //show not suppported
            unregisterSensor();
            showerrormsg();
        }

        return support;
    }

    /**
     * Reuses the heading view at 15sp instead of the 30sp that rotate uses, and hides the compass
     * image so no dial is shown without data.
     */
    public void showerrormsg() {
        String msg = getResources().getString(R.string.errormsg);
        TextView tv1 = findViewById(R.id.textview);
        tv1.setTypeface(null, Typeface.BOLD);
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv1.setText(msg);
        imageView.setVisibility(View.INVISIBLE);
    }


    /**
     * Called on the unsupported path in registerSensor and from onDestroy; each removal depends on
     * one of the have flags.
     */
    public void unregisterSensor() {
        if (haveMagnetometer) {
            sensorManager.unregisterListener(this, mMagnetometer);
        }

        if (haveMagnetometer) {
            sensorManager.unregisterListener(this, mAccelerometer);
        }

        if (haveGravity) {
            sensorManager.unregisterListener(this, mGravity);
        }

        if (haveOrientation) {
            sensorManager.unregisterListener(this, mOrientation);
        }

        if (haveRotationVector) {
            sensorManager.unregisterListener(this, mRotationVector);
        }

    }

    /**
     * Masks out the size bits of screenLayout. Because the size constants are ordered, LARGE (3)
     * and XLARGE (4) both count as a tablet.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Sends a SELECT_CONTENT analytics event that uses the same name as both item id and content
     * type.
     */
    private void set_log(String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, name);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // An item was selected. You can retrieve the selected item using
        // parent.getItemAtPosition(pos)
        color = parent.getItemAtPosition(pos).toString();
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    /**
     * Logs APP_OPEN each time the activity becomes visible, not only on first creation.
     */
    @Override
    public void onStart() {
        super.onStart();
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);
    }


    /**
     * Starts the fetch only when an active network is connected; ReadTextTask then sets status
     * from the reply. The URL is a constant, so the empty catch is not expected to run.
     */
    private void getStatus() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            URL url = null;
            try {
                url = new URL("http://compass-vendor.example/popup.php");
                new ReadTextTask().execute(url);
            } catch (MalformedURLException e) {
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        // Listeners and the GPS refresh are removed before the activity is torn down, so no events
        // reach a destroyed activity.
        unregisterSensor();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Maps the device axes to the screen's current rotation. For example, ROTATION_90 maps device
     * Y to world X and minus X to world Y. For ROTATION_0 it returns the same rMat array rather
     * than a copy, and that array is overwritten by the next event.
     */
    private float[] get_remap_cord(float[] rMat) {
        float[] remappedRotationMatrix = new float[9];
        int axisX = 0;
        int axisY = 0;

        int mScreenRotation = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRotation();


        switch (mScreenRotation) {
            case Surface.ROTATION_270: // screen held with left side facing down
                axisX = SensorManager.AXIS_MINUS_Y;
                axisY = SensorManager.AXIS_X;
                break;
            case Surface.ROTATION_90: // screen held with left side facing up
                axisX = SensorManager.AXIS_Y;
                axisY = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                axisX = SensorManager.AXIS_MINUS_X;
                axisY = SensorManager.AXIS_MINUS_Y;
                break;
            case Surface.ROTATION_0:
                axisX = SensorManager.AXIS_X;
                axisY = SensorManager.AXIS_Y;
                break;
        }

        if (mScreenRotation == Surface.ROTATION_0) // screen held in normal position
            remappedRotationMatrix = rMat;
        else
            SensorManager.remapCoordinateSystem(rMat, axisX, axisY, remappedRotationMatrix);

        return remappedRotationMatrix;
    }

    /**
     * Each branch stores its sensor's data and recomputes mAzimuth. The shared block at the end
     * draws it. Synchronizing on the activity keeps the shared vectors and the timestamp
     * consistent between events.
     */
    public void onSensorChanged(final SensorEvent event) {
        synchronized (this) {
            float[] remappedRotationMatrix;
            switch (event.sensor.getType()) {
                case Sensor.TYPE_GRAVITY:

                    // The values are cloned so that later events cannot change the stored vector.
                    gData = event.values.clone();
                    // Rotation matrix based on current readings from gravity sensor and magnetometer.
                    if (SensorManager.getRotationMatrix(rMat, iMat, gData, mData)) {
                        remappedRotationMatrix = get_remap_cord(rMat);

                        // Express the updated rotation matrix as three orientation angles.
                        mAzimuth = (int) ((Math.toDegrees(SensorManager.getOrientation(remappedRotationMatrix, orientation)[0]) + 360))
                                % 360;
                    }


                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:

                    mData = event.values.clone();

                    if (SensorManager.getRotationMatrix(rMat, iMat, gData, mData)) {

                        remappedRotationMatrix = get_remap_cord(rMat);
                        // Express the updated rotation matrix as three orientation angles.
                        mAzimuth = (int) ((Math.toDegrees(SensorManager.getOrientation(remappedRotationMatrix, orientation)[0]) + 360))
                                % 360;
                    }
                    break;

                case Sensor.TYPE_ORIENTATION:

                    // This sensor already reports degrees, so only the shift and modulo are
                    // applied. The cast applies to the sum before the modulo.
                    mAzimuth = (int) (event.values[0] + 360) % 360;

                    break;
                case Sensor.TYPE_ACCELEROMETER:

                    gData = event.values.clone();

                    // Rotation matrix based on current readings from accelerometer and magnetometer.
                    if (SensorManager.getRotationMatrix(rMat, iMat, gData, mData)) {
                        remappedRotationMatrix = get_remap_cord(rMat);

                        mAzimuth = (int) ((Math.toDegrees(SensorManager.getOrientation(remappedRotationMatrix, orientation)[0]) + 360))
                                % 360;


                    }
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:

                    SensorManager.getRotationMatrixFromVector(rMat, event.values);

                    remappedRotationMatrix = get_remap_cord(rMat);

                    mAzimuth = (int) ((Math.toDegrees(SensorManager.getOrientation(remappedRotationMatrix, orientation)[0]) + 360))
                            % 360;


                    break;
                default:
                    // Unknown sensor types return here and skip the display update.
                    return;

            }
            // update the display at most once per second
            Date date = new Date();
            // Example: readings at 0 ms, 400 ms and 1000 ms update the display at 0 and 1000 only;
            // the computed azimuth still changes on every event.
            if (date.getTime() - currentTimeStamp >= 1000) {
                currentTimeStamp = date.getTime();
                // Only positive azimuths are drawn, and only when a sensor pair was registered.
                if (support && (mAzimuth > 0)) {
                    rotate(mAzimuth);
                }
            }
        }

    }

    /**
     * Rounds the degree and names its sector. The exact 0/90/180/270 checks give the same results
     * as the ranges that follow. For example, 45 gives eastnorth, 200 gives south and 350 gives
     * north. It also stores the label in rotate_info for saving.
     */
    private String getPositionText(float idegree) {
        int degree = Math.round(idegree);
        String pos = "";
        if (degree == 0) {
            //N
            pos = getResources().getString(R.string.north);
        } else if (degree == 90) {
            pos = getResources().getString(R.string.east);
        } else if (degree == 180) {
            pos = getResources().getString(R.string.south);
        } else if (degree == 270) {
            pos = getResources().getString(R.string.west);


        } else if ((degree >= 0) && (degree <= 22)) {
            pos = getResources().getString(R.string.north);
        } else if ((degree >= 23) && (degree <= 66)) {
            pos = getResources().getString(R.string.eastnorth);
        } else if ((degree >= 67) && (degree <= 112)) {
            pos = getResources().getString(R.string.east);
        } else if ((degree >= 113) && (degree <= 156)) {
            pos = getResources().getString(R.string.eastsouth);
        } else if ((degree >= 157) && (degree <= 201)) {
            pos = getResources().getString(R.string.south);
        } else if ((degree >= 202) && (degree <= 247)) {
            pos = getResources().getString(R.string.westsouth);
        } else if ((degree >= 248) && (degree <= 292)) {
            pos = getResources().getString(R.string.west);
        } else if ((degree >= 293) && (degree <= 336)) {
            pos = getResources().getString(R.string.westnorth);
        } else if ((degree >= 337) && (degree <= 360)) {
            pos = getResources().getString(R.string.north);
        }
        // The resulting text is, for example, "45° " followed by the localized sector name.
        rotate_info = String.format("%d° %s", degree, pos);
        return rotate_info;
    }

    private boolean rotate(int degree) {

        // Changes of 1 degree or less are ignored: going from 100 to 101 keeps the old display,
        // while going from 100 to 102 redraws it.
        if (Math.abs(degree - mCurrentDegree) > 1.0f) {
            TextView tv1 = findViewById(R.id.textview);
            tv1.setTypeface(null, Typeface.BOLD);
            tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            tv1.setText(getPositionText(degree));

            if (show_rotate_image) {
                // The image turns opposite to the heading, around its centre. Example: after 90 is
                // drawn, rotate_degree is 270; a new reading of 120 animates from 270 to 240.
                RotateAnimation rotateAnim = new RotateAnimation(rotate_degree,
                        360 - degree, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);


                rotateAnim.setDuration(1000);
                // Keeps the image at the end angle after the animation finishes; otherwise it
                // would snap back to 0.
                rotateAnim.setFillAfter(true);

                imageView.startAnimation(rotateAnim);
            }
            mCurrentDegree = degree;
            rotate_degree = 360-degree;
        }
        // The return value is always true.
        return true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Wraps the localized waiting text in minimal HTML; LongOperation reloads it on every progress
     * tick.
     */
    public void loadWaitingMsg() {
        String tmp = "<html><body>" + this.getString(R.string.waiting_msg_gps) + "</body></html>";
        myWebView.loadData(tmp, "text/html; charset=UTF-8", null);
    }

    /**
     * From the GPS or saved-notes screen this returns to the compass. From the compass it resets
     * the saved-notes flag and starts LongOperation, whose onPreExecute switches to the GPS
     * screen.
     */
    public void showhideGPS() {
        if (show_rotate_image == false) {
            switchscreen();
        } else {
            set_log("GPS");
            load_save_info = false;
            new LongOperation().execute("");
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnsave:
                // Saving is allowed on the compass screen, or on the GPS screen once gps_info
                // contains the localized latitude label, that is, once a position has been shown.
                if ((is_gps_running == false) || (((is_gps_running == true) && (gps_info.indexOf(getString(R.string.latitude)) != -1)))) {
                    showSaveDialog();
                }
                break;
            case R.id.gpsButton:
                // After this call control reaches the default case, which only breaks.
                showhideGPS();
            default:
                break;
        }
    }

    /**
     * Stores the latest LocationService text in gps_info for saving and shows it as HTML.
     */
    public void updateGPS() {
        gps_info = LocationService.getGPSInfo();
        String tmp = "<html><body>" + gps_info + "</body></html>";
        myWebView.loadData(tmp, "text/html; charset=UTF-8", null);

    }

    /**
     * Toggles between the compass and the GPS screen. It always shows the save button again
     * because loadsaveinfo hides it.
     */
    public void switchscreen() {
        Button btnsave = findViewById(R.id.btnsave);
        btnsave.setVisibility(View.VISIBLE);
        Button btn = findViewById(R.id.gpsButton);
        if (show_rotate_image == true) {
            show_rotate_image = false;
            imageView.clearAnimation();
            imageView.setVisibility(View.GONE);
            myWebView.setVisibility(View.VISIBLE);
            btn.setText(getResources().getString(R.string.compass));
            is_gps_running = true;
            // Clears any earlier content, such as the saved-notes list, before new GPS text
            // arrives.
            myWebView.loadData("", "text/html; charset=UTF-8", null);
        } else {
            show_rotate_image = true;
            // The image is shown again only when sensors are supported, so the error state stays
            // without a dial.
            if (support == true)
                imageView.setVisibility(View.VISIBLE);
            btn.setText(getResources().getString(R.string.gps));
            myWebView.setVisibility(View.GONE);
            is_gps_running = false;
        }
    }

    /**
     * Each call starts a chain that reposts itself every 10 s until the activity is destroyed. An
     * update is skipped while the waiting screen or the saved-notes page is shown.
     */
    private void doTheAutoRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((waiting == false) && (load_save_info == false)) {
                    updateGPS();
                }
                doTheAutoRefresh();
            }
        }, 10000);
    }

    /**
     * Writes the number as decimal text to a private app file, replacing any earlier content.
     * Write errors are ignored.
     */
    private void writeToFile(String filename, int data) {
        String output = String.valueOf(data);
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(filename, Context.MODE_PRIVATE));
            outputStreamWriter.write(output);
            outputStreamWriter.close();
        } catch (IOException e) {
        }
    }

    /**
     * Returns 0 when the file is missing or unreadable. All lines are joined before parsing, and
     * text that is not an integer, including an empty file, makes Integer.valueOf throw a
     * NumberFormatException that is not caught here.
     */
    private int readFromFile(String filename) {
        int output = 0;
        try {
            InputStream inputStream = openFileInput(filename);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                output = Integer.valueOf(stringBuilder.toString());
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        return output;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.topmenu, menu);
        return true;
    }

    public void showLanguage() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.language);

        ListView listView = dialog.findViewById(R.id.listlang);
        String[] labels;

        // The labels appear in the language recorded at first launch, falling back to the default
        // array for any language not listed.
        if (default_lang.equals("zh")) {
            labels = getResources().getStringArray(R.array.lang_array_zh);
        }
        else if (default_lang.equals("vi")) {
            labels = getResources().getStringArray(R.array.lang_array_vi);
        }

        else if (default_lang.equals("nl")) {
            labels = getResources().getStringArray(R.array.lang_array_nl);
        }

        else if (default_lang.equals("es")) {
            labels = getResources().getStringArray(R.array.lang_array_es);
        }
        else if (default_lang.equals("ru")) {
            labels = getResources().getStringArray(R.array.lang_array_ru);
        }

        else if (default_lang.equals("hi")) {
            labels = getResources().getStringArray(R.array.lang_array_hi);
        }

        else {
            labels = getResources().getStringArray(R.array.lang_array);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                                                                android.R.layout.simple_list_item_1,
                                                                android.R.id.text1, labels);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                dialog.dismiss();
                // The chosen label's text is matched to a language code. A label that matches no
                // branch only closes the dialog.
                String lang = labels[position];
                if (lang.equals("English")) {
                    changelang("en", "");
                }
                else if (lang.equals("简体中文")) {
                    changelang("zh", "");
                }
                else if (lang.equals("繁體中文")) {
                    // Traditional Chinese keeps the "zh" language but adds the "TW" region.
                    changelang("zh", "TW");
                }
                else if (lang.equals("Tiếng Việt")) {
                    changelang("vi", "");
                }
                else if (lang.equals("Nederlands")) {
                    changelang("nl", "");
                }
                else if (lang.equals("Español")) {
                    changelang("es", "");
                }

                else if (lang.equals("P\u0443\u0441\u0441\u043a\u0438\u0439")) {
                    changelang("ru", "");
                }

                else if (lang.equals("हिंदी")) {
                    changelang("hi", "");
                }

            }
        });

        dialog.setTitle(R.string.language);
        // The dialog cannot be cancelled, so it closes only when an item is picked.
        dialog.setCancelable(false);
        dialog.show();

    }



    /**
     * Finishes this instance and starts a new one so every layout and string is loaded again under
     * the current locale, passing on the recorded default_lang.
     */
    public void refresh() {
        finish();
        Intent myIntent = new Intent(this, MainActivity.class);
        if ((getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("default_lang"))) {
            default_lang = getIntent().getExtras().getString("default_lang");
            myIntent.putExtra("default_lang", default_lang);
        }
        startActivity(myIntent);
    }


    /**
     * Sets the JVM default locale and updates the base resources' configuration before refresh, so
     * the new instance loads strings for the chosen language.
     */
    public void changelang(String lang, String region) {
        Configuration config = getBaseContext().getResources().getConfiguration();
        Locale locale;
        if (region != "") {
            locale = new Locale(lang, region);
        }
        else {
            locale = new Locale(lang);
        }
        Locale.setDefault(locale);
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        refresh();
        // Runs after refresh has already finished this instance, using this activity as its
        // context.
        LocationService.getLocationManager(context);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean res = true;

        // The two share ids both lead to the same share text and the two language ids both open
        // the picker; unknown ids go to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_item_share:
            case R.id.menu_item_share_text:
                share_content();
                break;

            case R.id.menu_item_language:
            case R.id.language:
                showLanguage();
                break;
            case R.id.showgps:
                showhideGPS();
                break;
            case R.id.viewsave:
                loadsaveinfo();
                break;
            case R.id.moreapp:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID")));
                break;


            default:
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;


    }

    /**
     * Shares the app name and its store page, built from the package name, through the system
     * chooser.
     */
    public void share_content() {
        set_log("share");

        String packagename = getPackageName();
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        sharingIntent.setType("text/plain");
        String shareBody = getString(R.string.app_name) + "\n\n" +
                "https://play.google.com/store/apps/details?id=" + packagename + "\n\n";
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser
                (sharingIntent, getString(R.string.share) + " " + "\"" + getString(R.string.app_name) + "\"" + " " + getString(R.string.via)));

    }

    public void showSaveDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.savedialog);
        final EditText subjectedit = dialog.findViewById(R.id.subject);

        // The default subject is the current time in whole seconds; for example, 12345678 ms gives
        // "note #12345".
        subjectedit.setText("note" + " #" + System.currentTimeMillis() / 1000);
        Button dialogButton = dialog.findViewById(R.id.btn_close);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button saveButton = dialog.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String subject = subjectedit.getText().toString();
                // The note type follows the visible screen: "G" stores the last GPS text and "C"
                // stores the last compass label.
                if (is_gps_running == true)
                    dblib.saveInfo(subject, "G", gps_info);
                else
                    dblib.saveInfo(subject, "C", rotate_info);
                // The confirmation uses the activity as its context, so it stays on screen after
                // the save dialog is dismissed.
                alert_message(dialog, getResources().getString(R.string.alert_save));
                dialog.dismiss();
            }
        });

        dialog.setTitle(getResources().getString(R.string.save));
        dialog.setCancelable(false);
        dialog.show();
    }


    /**
     * Shows a message with a Close button that dismisses only this alert.
     */
    public void alert_message(final Dialog dlg, String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(msg)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int i) {
                        dlg.dismiss();
                    }

                })
                .show();
    }

    /**
     * Shows the same screen layout as GPS mode but sets load_save_info so the auto refresh leaves
     * the list in place, and hides the save button. is_gps_running is not changed, so the GPS
     * button later returns to the compass through switchscreen.
     */
    public void loadsaveinfo()
    {
        Button btn = findViewById(R.id.gpsButton);
        show_rotate_image = false;
        imageView.clearAnimation();
        imageView.setVisibility(View.GONE);
        myWebView.setVisibility(View.VISIBLE);
        btn.setText(getResources().getString(R.string.compass));

        load_save_info = true;
        Button btnsave = findViewById(R.id.btnsave);
        btnsave.setVisibility(View.INVISIBLE);
        String info = dblib.readAllSaveInfo(context);
        myWebView.loadData(info, "text/html; charset=UTF-8", null);
        myWebView.loadData(info, "text/html; charset=UTF-8", null);
    }


    /**
     * Shows a waiting screen for about four seconds while location updates start, then shows the
     * first GPS text. All of its callbacks except doInBackground run on the UI thread.
     */
    private class LongOperation extends AsyncTask<String, Integer, String> {
        final WebView webView = findViewById(R.id.webview);

        @Override
        protected String doInBackground(String... params) {
            int i = 0;
            // Runs 41 iterations of 100 ms each (i from 0 to 40), publishing each index as
            // progress.
            while (i <= 40) {
                try {
                    Thread.sleep(100);
                    publishProgress(i);
                    // After the second sleep, about 200 ms, location updates and the refresh chain
                    // are started on the UI thread, and only when LocationService reports it is
                    // not yet available, so repeated GPS visits do not start a second chain while
                    // it is available.
                    if (++i == 2) {
                        runOnUiThread(new Runnable()
                        {

                            public void run() {
                                if (LocationService.isAvailable() == false) {
                                    LocationService.getLocationManager(context);
                                    doTheAutoRefresh();
                                }
                            }
                        });
                    }

                } catch (Exception e) {

                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {

            // Clearing waiting lets the 10-second refresh write to the WebView again.
            waiting = false;
            updateGPS();

        }

        @Override
        protected void onPreExecute() {
            // Setting waiting first keeps an already running refresh chain from overwriting the
            // waiting message.
            waiting = true;
            switchscreen();
            loadWaitingMsg();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
            loadWaitingMsg();


            // The interstitial is shown at most once per activity instance, after progress passes
            // 20 (about 2.1 s) and only if it has loaded.
            if ((total_show == 0) && (values[0] > 20) && (mInterstitialAd.isLoaded())) {
                mInterstitialAd.show();
                total_show++;
            }

        }

    }


    private class ReadTextTask extends AsyncTask<URL, Void, String> {


        /**
         * Returns only the first line of the reply, or "" when reading fails. readLine gives null
         * for an empty reply, which onPostExecute treats as 0.
         */
        protected String doInBackground(URL... urls) {
            String str = "";
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(urls[0].openStream()));
                str = in.readLine();


                in.close();
            } catch (IOException e) {
            }
            return str;
        }

        protected void onPostExecute(String result) {
            if ("1".equals(result)) {
                status = 1;
            } else {
                status = 0;
            }
        }
    }

    /**
     * Its two methods are callable from page scripts and pass the note id to deleteNote and
     * shareNote, which move the work onto the UI thread.
     */
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void delete_note(int id) {
            deleteNote(id);
        }

        @JavascriptInterface
        public void share_note(int id) {
            shareNote(id);
        }
    }

}
