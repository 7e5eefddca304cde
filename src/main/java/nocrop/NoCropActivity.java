/*
 * Builds the editing screen: buttons, seek bars and canvas touches are wired to an EditorHelper
 * that holds the loaded image and its edits. After each change the editor reports as done, the
 * ImageView is redrawn through updatePicture. Images arrive either from a gallery pick, started in
 * openImage and finished in onActivityResult, or from an ACTION_SEND share handled in onCreate.
 * The lighting, color-adjust and background-color panels share the screen, so each click case that
 * shows one panel hides the others. updatePicture throttles redraws through the shared
 * updateImageTime and scheduledUpdate fields, which a helper thread also touches.
 */
package nocrop;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import co.mountainreacher.nocropstories.R;

import externalservices.AdService;
import externalservices.AnalyticsApplication;

import java.io.IOException;

import util.GestureHelper;
import util.OnActionResultListener;

/**
 * Main activity for the app. Also opens images shared from other apps.
 *
 */

public class NoCropActivity extends AppCompatActivity implements View.OnClickListener, GestureHelper.GestureListener,
        SeekBar.OnSeekBarChangeListener, ImageUpdater, View.OnTouchListener {
    private static final String TAG = "nocroptag";

    /**
     * Package name of the free build; onCreate treats any other package name at runtime as the
     * paid version.
     */
    private static final String PACKAGE_FREE = "co.mountainreacher.nocropforwhatsapp";

    /**
     * Request code passed to startActivityForResult in openImage and matched in onActivityResult
     * to recognize the gallery result.
     */
    private static final int RESULT_LOAD_IMAGE = 2930;
    /**
     * Receives the editor, the analytics object and the paid flag in onCreate, and serves the menu
     * entries and the back button.
     */
    private MenuActionsHandler menuHandler;
    private LinearLayout contrastLayout;
    private View bgcolorLayout;
    private LinearLayout colorsAdjust;
    private LinearLayout brightnessLayout;
    private LinearLayout saveLayout;
    private TextView loadImageLabel;
    private SeekBar redSeekbar;
    private SeekBar greenSeekbar;
    private SeekBar shadeSeekbar;
    private SeekBar blueSeekbar;
    private SeekBar saturationSeekbar;
    private TextView redHint;
    private TextView greenHint;
    private TextView blueHint;
    private TextView saturationHint;
    /**
     * Set by updatePicture while a deferred redraw thread is pending, so calls that arrive
     * meanwhile start no further thread. It is volatile because that thread clears it.
     */
    private volatile boolean scheduledUpdate;

    private ImageView image;
    /**
     * Holds the loaded image and all its edits; almost every handler asks it first and redraws
     * only when its method returns true.
     */
    private EditorHelper editor;
    private AnimatedTitle animatedTitle;
    /**
     * Time in milliseconds of the last redraw or redraw request. updatePicture compares against it
     * to choose between drawing now and deferring, and the helper thread also writes it.
     */
    private volatile long updateImageTime;
    /**
     * True from the start of a gallery pick until its result is handled, so repeated open taps do
     * not launch a second picker.
     */
    private boolean opening;
    private GestureHelper gestures;
    private AnalyticsApplication analytics;

    /**
     * Set in onCreate from the package name. It decides whether the remove-ads menu item is kept
     * and is handed to MenuActionsHandler.
     */
    private boolean PAID_VERSION = false;
    private static final String SCREEN_NAME = "Main";
    /**
     * Analytics strings: OPEN and SAVE are the event categories, and the rest name where the
     * action was triggered from.
     */
    private static final String OPEN = "Open";
    private static final String SAVE = "Save";
    private static final String MENU = "Menu";
    private static final String GALLERY = "Gallery";
    private static final String CANVAS = "Canvas";
    private static final String BUTTON= "Button";
    private static final String TITLE = "Title";
    private AdService ads;

    /**
     * Views are wired before the editor exists; this works because listeners only reach the editor
     * when the user acts. The editor must exist before MenuActionsHandler, which receives it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_crop_activity);
        // Storage permission is requested up front; both save paths request it again after an
        // IOException.
        Permissions.verifyStoragePermissions(this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.window_title);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_SHOW_HOME);

        initVisualObjects();
        String packageName = getPackageName();
        // Under the free package name this is false, and any other package name gives true.
        PAID_VERSION = !PACKAGE_FREE.equals(packageName);

        ads = new AdService(true);
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        ads.initBanner(this, bannerLayout);
        ads.initInterstitial(this);

        // The Application object is cast directly, so the app must run with AnalyticsApplication
        // as its application class.
        analytics = (AnalyticsApplication) getApplication();
        analytics.startAnalyticsService(SCREEN_NAME);
        editor = new EditorHelper(this, analytics);
        menuHandler = new MenuActionsHandler(editor, analytics, PAID_VERSION);
        gestures = new GestureHelper(this);
        gestures.setRotationSensibility(10);

        final Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only an ACTION_SEND with an image MIME type is loaded here. Any other launch leaves the
        // canvas empty with the load hint showing.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                analytics.sendAnalyticsEvent(OPEN, GALLERY);
                Uri receivedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                // If handleOpensFromGallery returns false, no image is started and only a log
                // entry is written.
                if(editor.handleOpensFromGallery(receivedUri)){
                    loadImageLabel.setVisibility(View.INVISIBLE);
                    // Posting to the view defers the start until the view has been laid out, so
                    // getWidth and getHeight give the canvas size rather than zero.
                    image.post(new Runnable() {
                        @Override
                        public void run() {
                            editor.startModifiedImage(intent, image.getWidth(), image.getHeight(), null);
                        }
                    });

                    // refresh the picture a little later:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // startModifiedImage gets no completion listener on this path, so
                                // a background thread waits two seconds and then redraws on the UI
                                // thread, which owns the views.
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                            }
                            NoCropActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updatePicture();
                                }
                            });
                        }
                    }).start();
                }else{
                    Log.i(TAG, "Uri was null");
                }
            }
        }
    }

    /**
     * Registers this activity as the one click, touch and seek-bar listener, so onClick, onTouch
     * and onProgressChanged tell sources apart by view id or seek bar identity. This must run
     * after setContentView, since every lookup reads the inflated layout.
     */
    private void initVisualObjects() {
        findViewById(R.id.load).setOnClickListener(this);
        findViewById(R.id.saveImage).setOnClickListener(this);
        findViewById(R.id.saveText).setOnClickListener(this);
        findViewById(R.id.params).setOnClickListener(this);
        findViewById(R.id.lighting).setOnClickListener(this);
        findViewById(R.id.frame).setOnClickListener(this);
        findViewById(R.id.addText).setOnClickListener(this);
        findViewById(R.id.moreContrast).setOnClickListener(this);
        findViewById(R.id.lessContrast).setOnClickListener(this);
        findViewById(R.id.moreBrightness).setOnClickListener(this);
        findViewById(R.id.lessBrightness).setOnClickListener(this);
        findViewById(R.id.bg_black).setOnClickListener(this);
        findViewById(R.id.bg_white).setOnClickListener(this);
        findViewById(R.id.bg_pink).setOnClickListener(this);
        findViewById(R.id.bg_green).setOnClickListener(this);
        findViewById(R.id.bg_blue).setOnClickListener(this);
        findViewById(R.id.bg_scarlet).setOnClickListener(this);
        findViewById(R.id.bg_orange).setOnClickListener(this);
        image = (ImageView) findViewById(R.id.imagecanvas);
        image.setOnClickListener(this);
        image.setOnTouchListener(this);
        loadImageLabel = (TextView) findViewById(R.id.loadImageLabel);
        contrastLayout = (LinearLayout) findViewById(R.id.contrastLayout);
        brightnessLayout = (LinearLayout) findViewById(R.id.brightnessLayout);
        saveLayout = (LinearLayout) findViewById(R.id.saveLayout);
        animatedTitle = new AnimatedTitle((ImageView) findViewById(R.id.animatedTitle), this, getApplicationContext());
        bgcolorLayout = findViewById(R.id.bgcolorLayout);
        findViewById(R.id.recolor).setOnClickListener(this);
        colorsAdjust = (LinearLayout) findViewById(R.id.colorsAdjust);
        redSeekbar = (SeekBar) findViewById(R.id.redScroller);
        greenSeekbar = (SeekBar) findViewById(R.id.greenScroller);
        blueSeekbar = (SeekBar) findViewById(R.id.blueScroller);
        saturationSeekbar = (SeekBar) findViewById(R.id.saturationScroller);
        shadeSeekbar = (SeekBar) findViewById(R.id.shadeScroller);
        redHint = (TextView) findViewById(R.id.redHint);
        greenHint = (TextView) findViewById(R.id.greenHint);
        blueHint = (TextView) findViewById(R.id.blueHint);
        saturationHint = (TextView) findViewById(R.id.saturationHint);
        redSeekbar.setOnSeekBarChangeListener(this);
        greenSeekbar.setOnSeekBarChangeListener(this);
        blueSeekbar.setOnSeekBarChangeListener(this);
        saturationSeekbar.setOnSeekBarChangeListener(this);
        shadeSeekbar.setOnSeekBarChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // In the paid version the remove-ads item is dropped from the inflated menu.
        if (PAID_VERSION) {
            menu.removeItem(R.id.action_remove_ads);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so every handled case reports the item as consumed; only the default case
        // asks the superclass.
        boolean actionResult = true;
        // Any touch gesture in progress is ended before a menu action runs, as onClick also does
        // after every click.
        gestures.finishTouch();
        switch (item.getItemId()) {
            case R.id.action_open:
                if (!opening) {
                    openImage();
                    analytics.sendAnalyticsEvent(OPEN, MENU);
                }
                break;
            case R.id.action_save:
                // Saving from the menu needs a loaded image; otherwise only the no-image toast
                // appears. A false result from saveImage and an IOException both show the error
                // toast, and the exception also repeats the permission request.
                if (editor.hasLoadedImage()) {
                    try {
                        if (!editor.saveImage(ads)) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_saving), Toast.LENGTH_SHORT).show();
                        }else {
                            analytics.sendAnalyticsEvent(SAVE, MENU);
                        }
                    } catch (IOException e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_saving), Toast.LENGTH_SHORT).show();
                        Permissions.verifyStoragePermissions(this);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_image_to_save), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_share:
                menuHandler.shareApp(this);
                break;
            case R.id.action_about:
                menuHandler.aboutUs(this);
                break;
            case R.id.action_feedback:
                menuHandler.sendFeedBack(this);
                break;
            case R.id.action_reset:
                resetImage();
                break;
            case R.id.action_image_format:
                menuHandler.imageFormat(this, editor);
                break;
            case R.id.action_rate_app:
                menuHandler.goToStore(this);
                // The store is opened, and the item counts as handled.
                break;
            case R.id.action_remove_ads:
                menuHandler.goToStore(this);
                break;
            default:
                actionResult = super.onOptionsItemSelected(item);
        }
        return actionResult;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; after any case, finishTouch ends a pending gesture.
        switch (v.getId()) {
            case R.id.load:
                if (!opening) {
                    openImage();
                    analytics.sendAnalyticsEvent(OPEN, BUTTON);
                }
                break;
            // Both save controls share this path; success is logged with the TITLE label instead
            // of MENU.
            case R.id.saveImage:
            case R.id.saveText:
                try {
                    if (!editor.saveImage(ads)) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_saving), Toast.LENGTH_SHORT).show();
                    }else {
                        analytics.sendAnalyticsEvent(SAVE, TITLE);
                    }
                } catch (IOException e) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_saving), Toast.LENGTH_SHORT).show();
                    Permissions.verifyStoragePermissions(this);
                }
                break;
            case R.id.moreContrast:
            case R.id.lessContrast:
                // The boolean gives the direction, true for the "more" button. The picture is
                // redrawn only when the editor returns true.
                if (editor.modifyContrast(v.getId() == R.id.moreContrast)) {
                    updatePicture();
                }
                break;
            case R.id.moreBrightness:
            case R.id.lessBrightness:
                if (editor.modifyBrightness(v.getId() == R.id.moreBrightness)) {
                    updatePicture();
                }
                break;
            case R.id.params:
                if (editor.hasLoadedImage()) {
                    // Toggles the color-adjust panel. Opening it hides the lighting panels and
                    // shows the shade slider, set to the editor's current shade; closing it hides
                    // both. The background-color panel is hidden either way.
                    if (colorsAdjust.getVisibility() == View.INVISIBLE) {
                        contrastLayout.setVisibility(View.INVISIBLE);
                        brightnessLayout.setVisibility(View.INVISIBLE);
                        shadeSeekbar.setVisibility(View.VISIBLE);
                        shadeSeekbar.setProgress(editor.getShadePercent());
                        colorsAdjust.setVisibility(View.VISIBLE);
                    } else {
                        colorsAdjust.setVisibility(View.INVISIBLE);
                        shadeSeekbar.setVisibility(View.INVISIBLE);
                    }
                    bgcolorLayout.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.addText:
                if (editor.hasLoadedImage()) {
                    InsertTextPopup popup = new InsertTextPopup(this, editor, this);
                    popup.resetToDefaults();
                    popup.show();
                }
                break;
            case R.id.lighting:
                if (editor.hasLoadedImage()) {
                    // Toggles the lighting panels. When they close, the shade slider stays visible
                    // if the color-adjust panel is still open, because both panels show it.
                    if (contrastLayout.getVisibility() == View.INVISIBLE) {
                        colorsAdjust.setVisibility(View.INVISIBLE);
                        contrastLayout.setVisibility(View.VISIBLE);
                        brightnessLayout.setVisibility(View.VISIBLE);
                        // With the empty frame the shade slider is left as it is.
                        if (editor.getModified().getFrameTypeIndex() != Modified.FRAME_EMPTY) {
                            shadeSeekbar.setVisibility(View.VISIBLE);
                            shadeSeekbar.setProgress(editor.getShadePercent());
                        }
                    } else {
                        contrastLayout.setVisibility(View.INVISIBLE);
                        brightnessLayout.setVisibility(View.INVISIBLE);
                        if (colorsAdjust.getVisibility() == View.INVISIBLE) {
                            shadeSeekbar.setVisibility(View.INVISIBLE);
                        }
                    }
                    bgcolorLayout.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.frame:
                if (editor.hasLoadedImage()) {
                    // With the color frame and the background panel hidden, the first tap only
                    // opens the color panel. The frame changes on the next tap.
                    if (editor.getModified().getFrameTypeIndex() == Modified.FRAME_COLOR
                            && bgcolorLayout.getVisibility() == View.INVISIBLE) {
                        bgcolorLayout.setVisibility(View.VISIBLE);
                        brightnessLayout.setVisibility(View.INVISIBLE);
                        contrastLayout.setVisibility(View.INVISIBLE);
                        shadeSeekbar.setVisibility(View.INVISIBLE);
                        shadeSeekbar.setProgress(editor.getShadePercent());
                        colorsAdjust.setVisibility(View.INVISIBLE);
                    } else {
                        // After a successful frame change, the shade slider is shown only for
                        // frame types other than empty and color. Landing on the color frame opens
                        // the background-color panel at once, and a frame without content triggers
                        // the no-frame toast.
                        if (editor.changeFrame()) {
                            if (editor.getModified().getFrameTypeIndex() != Modified.FRAME_EMPTY
                                    && editor.getModified().getFrameTypeIndex() != Modified.FRAME_COLOR) {
                                shadeSeekbar.setVisibility(View.VISIBLE);
                                shadeSeekbar.setProgress(editor.getShadePercent());
                            } else {
                                shadeSeekbar.setVisibility(View.INVISIBLE);
                            }
                            updatePicture();
                            if (!editor.getModified().hasFrame()) {
                                Toast.makeText(getApplicationContext(), getResources().getText(R.string.no_frame), Toast.LENGTH_SHORT).show();
                            }
                            if (editor.getModified().getFrameTypeIndex() == Modified.FRAME_COLOR) {
                                bgcolorLayout.setVisibility(View.VISIBLE);
                                brightnessLayout.setVisibility(View.INVISIBLE);
                                contrastLayout.setVisibility(View.INVISIBLE);
                                colorsAdjust.setVisibility(View.INVISIBLE);
                            } else {
                                bgcolorLayout.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
                break;
            case R.id.recolor:
                bgcolorLayout.setVisibility(View.INVISIBLE);
                // Returns four values in the order red, green, blue, saturation, or null, in which
                // case nothing else happens. The sliders are set in code, so onProgressChanged
                // sees fromUser false and does not send these values back to the editor.
                int[] scales = editor.recolor();
                if (scales != null) {
                    redSeekbar.setProgress(scales[0]);
                    redHint.setText("" + scales[0]);
                    greenSeekbar.setProgress(scales[1]);
                    greenHint.setText("" + scales[1]);
                    blueSeekbar.setProgress(scales[2]);
                    blueHint.setText("" + scales[2]);
                    saturationSeekbar.setProgress(scales[3]);
                    saturationHint.setText("" + scales[3]);
                    updatePicture();
                    if (!animatedTitle.animate(editor.getModified().getColorFilterIndex())) {
                        Toast.makeText(getApplicationContext(), getResources().getText(R.string.no_color_filter), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.bg_black:
            case R.id.bg_white:
            case R.id.bg_pink:
            case R.id.bg_green:
            case R.id.bg_blue:
            case R.id.bg_scarlet:
            case R.id.bg_orange:
                // The clicked view's id itself is passed as the color choice. The panel closes and
                // the shade slider returns even when the editor reports no change.
                if (editor.changeBackgroundColor(v.getId())) {
                    updatePicture();
                }
                bgcolorLayout.setVisibility(View.INVISIBLE);
                shadeSeekbar.setVisibility(View.VISIBLE);
                shadeSeekbar.setProgress(editor.getShadePercent());
                break;
            case R.id.imagecanvas:
                // Tapping the empty canvas opens the gallery; once an image is loaded, a tap does
                // nothing in this handler.
                if (!editor.hasLoadedImage()) {
                    openImage();
                    analytics.sendAnalyticsEvent(OPEN, CANVAS);
                }
        }
        gestures.finishTouch();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
        // Only user drags are handled. Every setProgress call in this class produces fromUser
        // false, so syncing sliders never feeds back into the editor.
        if (fromUser) {
            if (seekBar == shadeSeekbar) {
                if (editor.updateShade(shadeSeekbar.getProgress())) {
                    updatePicture();
                }
            } else {
                // Moving any of the four color sliders re-sends all four current values. For
                // example, moving red to 70 with the others at 50 sends 70, 50, 50, 50.
                redHint.setText("" + redSeekbar.getProgress());
                greenHint.setText("" + greenSeekbar.getProgress());
                blueHint.setText("" + blueSeekbar.getProgress());
                saturationHint.setText("" + saturationSeekbar.getProgress());
                if (editor.recolor(redSeekbar.getProgress(), greenSeekbar.getProgress(),
                        blueSeekbar.getProgress(), saturationSeekbar.getProgress())) {
                    updatePicture();
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the canvas is handled. DOWN and UP go on to overviewEdition, and UP also finishes
        // the gesture. CANCEL and HOVER_EXIT finish the gesture, then fall into default and return
        // false. Every other action, MOVE included, returns false, since moves reach GestureHelper
        // through dispatchTouchEvent.
        switch (v.getId()) {
            case R.id.imagecanvas:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        gestures.finishTouch();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_HOVER_EXIT:
                        gestures.finishTouch();
                    default:
                        return false;
                }
                // Only UP marks the end of the touch; DOWN passes false.
                boolean touchFinished = event.getAction() == MotionEvent.ACTION_UP;
                // The event is consumed only when the editor reports a change; returning false
                // lets the view continue its normal handling, including the click listener.
                if (editor.overviewEdition(touchFinished)) {
                    updatePicture();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // MOVE events anywhere in the window go to GestureHelper before normal dispatch, so
        // gestures are tracked whichever view receives them; other actions reach the helper only
        // through finishTouch.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            gestures.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onGestureEvent(int action, double value) {
        // Any gesture hides the shade slider; the action and value are not read.
        shadeSeekbar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDragEvent(Point start, Point end) {

    }

    private void resetImage() {
        // Acts only when reset succeeds. Sliders and hints are set to the editor's scales, in the
        // same red, green, blue, saturation order as recolor, when those exist, then the picture
        // redraws and a toast confirms.
        if (editor.reset()) {
            int[] scales = editor.getModified().getScales();
            if (scales != null) {
                redSeekbar.setProgress(scales[0]);
                redHint.setText("" + scales[0]);
                greenSeekbar.setProgress(scales[1]);
                greenHint.setText("" + scales[1]);
                blueSeekbar.setProgress(scales[2]);
                blueHint.setText("" + scales[2]);
                saturationSeekbar.setProgress(scales[3]);
                saturationHint.setText("" + scales[3]);
                shadeSeekbar.setProgress(editor.getShadePercent());
            }
            updatePicture();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.reset), Toast.LENGTH_SHORT).show();
        }
    }

    private void openImage() {
        try {
            // opening is set before the launch so taps during the picker are ignored. If no
            // activity accepts ACTION_PICK, startActivityForResult throws and the catch clears the
            // flag again.
            opening = true;
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE);
        } catch (Exception e) {
            Toast.makeText(this, "No gallery found to handle this operation!", Toast.LENGTH_LONG).show();
            opening = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_LOAD_IMAGE) {
            if (resultCode == RESULT_OK && data != null) {
                loadImageLabel.setVisibility(View.INVISIBLE);
                try {
                    // The data is loaded before startModifiedImage, and the canvas's current size
                    // is passed along. The listener switches to the UI thread for every view
                    // change.
                    editor.handleLoadingImage(data);
                    editor.startModifiedImage(data, image.getWidth(), image.getHeight(), new OnActionResultListener() {
                        @Override
                        public void onActionResult(Object object) {
                            NoCropActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updatePicture();
                                    // Each color slider and hint is reset to 50 for the new image,
                                    // and the save controls become visible.
                                    redSeekbar.setProgress(50);
                                    redHint.setText("50");
                                    greenSeekbar.setProgress(50);
                                    greenHint.setText("50");
                                    blueSeekbar.setProgress(50);
                                    blueHint.setText("50");
                                    saturationSeekbar.setProgress(50);
                                    saturationHint.setText("50");
                                    colorsAdjust.setVisibility(View.INVISIBLE);
                                    shadeSeekbar.setVisibility(View.VISIBLE);
                                    shadeSeekbar.setProgress(editor.getShadePercent());
                                    saveLayout.setVisibility(View.VISIBLE);
                                }
                            });

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }).start();

                        }
                    });
                } catch (final Exception e) {
                    // Failures are reported to analytics and shown in a long toast that includes
                    // the exception message.
                    analytics.sendException(e, "onActivityResult", false);
                    NoCropActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.fail_load_image)
                                    + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            // Cleared for every result of this request code, cancel included, so the user can open
            // the gallery again.
            opening = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is handed entirely to MenuActionsHandler; super.onBackPressed is not called here.
        menuHandler.onBackPressed(this);
    }

    @Override
    public void updatePicture() {
        // Throttles redraws from rapid slider and gesture events. If more than 50 ms passed since
        // the last call, the bitmap is set at once. Otherwise one helper thread is scheduled,
        // unless one is pending; it waits 20 ms and draws only if no call came in the last 19 ms.
        // Example: calls at 0 and 30 ms draw at 0 and schedule at 30, and with no further calls
        // the thread draws at about 50 ms.
        boolean launchRunnable = false;
        // Makes the time check, the scheduling decision and the timestamp update a single step for
        // concurrent callers.
        synchronized (this) {
            long dt = System.currentTimeMillis() - updateImageTime;
            if (editor.hasLoadedImage()) {
                if (dt > 50) {
                    image.setImageBitmap(editor.getModified().getImage());
                } else if (!scheduledUpdate) {
                    scheduledUpdate = true;
                    launchRunnable = true;
                }
                // Refreshed on every call with an image, deferred ones too, so the next call
                // measures its gap from this one.
                updateImageTime = System.currentTimeMillis();
            }
        }
        if (launchRunnable) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Cleared before sleeping, so a call during the wait can schedule another
                    // thread.
                    scheduledUpdate = false;
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                    }
                    // If a newer call landed during the wait, that call has already drawn or
                    // scheduled its own redraw, so this thread skips drawing.
                    if (System.currentTimeMillis() - updateImageTime > 19) {
                        updateImageTime = System.currentTimeMillis();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                image.setImageBitmap(editor.getModified().getImage());
                            }
                        });
                    }
                }
            }).start();
        }
    }
}
