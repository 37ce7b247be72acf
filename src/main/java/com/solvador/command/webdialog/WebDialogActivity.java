/*
 * Shows a web page as a dialog-style activity, with a header bar and an optional footer built in
 * code around the web view that MXPBaseActivity manages. onCreate reads a serialized
 * WebDialogProperties from the launching intent and copies its texts and options into fields. It
 * then builds the header (back button, close button, marquee title) and the footer (back, forward
 * and open-externally buttons), applies any custom button and title styling, and hands both bars
 * to the base class before calling super.onCreate. Clicks go either to onClick, which moves
 * through web history, finishes the activity or opens the current URL in another app, or, for
 * buttons marked useCustomClickEvent, to a listener that reports the click to page script through
 * fireClickEvent. Two static fields remember each header button's resting background so touch
 * listeners can restore it after a highlighted press, and public static getters expose the view
 * ids and drawable names.
 */
package com.solvador.command.webdialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvador.api.MXPSystemWebViewEngine;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MxpBaseDelegator;
import com.solvador.command.MxpDyamicJavaScriptIF;
import com.solvador.command.appintent.AppIntentHelper;
import com.solvador.command.layout.FullScreenManager;
import com.solvador.command.orientation.OrientationController;
import com.solvador.command.webdialog.model.WebDialogButtonProperties;
import com.solvador.command.webdialog.model.WebDialogCustomProperties;
import com.solvador.command.webdialog.model.WebDialogProperties;
import com.solvador.command.webdialog.model.WebDialogTitleProperties;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.DrawableColorUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebDialogActivity extends MXPBaseActivity implements View.OnClickListener {

    /**
     * Fixed view ids let findViewById find the title, scroll view and header buttons after they
     * are built. The footer buttons use the literal ids 103, 104 and 105 instead, and both click
     * handlers switch on these values.
     */
    private static final int titleViewId = 100;
    private static final int titleScrollViewId = 17152;
    private static final int headerLeftButtonId = 101;
    private static final int headerRightButtonId = 102;

    /**
     * Built in onCreate and passed to setResult straight away, so unless something else calls
     * setResult, the caller receives RESULT_OK and the return field however the activity is later
     * finished.
     */
    private Intent resultIntent;
    private Bundle resultExtras;

    /**
     * Parsed from reqHeaderValues in onCreate; stays null when that value is absent or is not
     * valid JSON.
     */
    private JSONObject requestHeaderJson;
    /**
     * Copied from WebDialogProperties in onCreate and may become null there. hasHeaderContent and
     * hasFooterContent treat null differently from the empty string.
     */
    private String headerTitleText = "";
    private String headerBackButtonText = "";
    private String headerCloseButtonText = "";

    private String footerBackButtonText = "";
    private String footerForwardButtonText = "";
    private String footerSystemBrowserButtonText = "";

    /**
     * Expected to be left, center or right; any other value, null included, centers the header
     * title and labelled button text.
     */
    private String headerTextAlign = "";

    /**
     * When non-null, this text is spliced unquoted into a script call as the event payload, so it
     * has to be a valid JavaScript expression such as a JSON object.
     */
    private String argument = null;

    /**
     * Default direction handed to ErrorPacket.startMarquee; onCreate replaces it only with a
     * non-null, non-empty value.
     */
    private String autoScrollDirection = "left";

    /**
     * When true, createButton builds buttons under the platform theme android.R.style.Theme
     * instead of the activity's own theme.
     */
    private boolean useOldTheme = false;

    /**
     * Optional per-element styling. applyButtonProperties and applyTitleProperties also write the
     * resolved textAlign back into it.
     */
    private WebDialogCustomProperties customProperties = null;

    /**
     * Alpha set on a header button while a finger is down; normalAlpha is put back on release.
     */
    float pressedAlpha = 0.5f;
    float normalAlpha = 1.0f;

    private int dimAlpha = 127;

    private int opaqueAlpha = 255;

    /**
     * Assigned while the header is built. The touch listeners read these fields rather than
     * locals, so whichever button was assigned last is the one they change.
     */
    Button headerCloseButton = null, headerBackButton = null;

    private OrientationController orientationHelper = null;

    /**
     * Used instead of this as the click listener for buttons whose custom properties set
     * useCustomClickEvent.
     */
    private android.view.View.OnClickListener customClickListener = null;

    /**
     * Resting background resource of the left header button, or -1 until one is recorded. It is
     * static, so every instance of this activity shares it and the last header built overwrites
     * it.
     */
    private static int leftButtonPressedImage = -1;

    private static synchronized void setLeftButtonPressedImage(
            final int leftButtonPressedImage) {
        WebDialogActivity.leftButtonPressedImage = leftButtonPressedImage;
    }

    /**
     * Same role as leftButtonPressedImage, for the right header button.
     */
    private static int rightButtonPressedImage = -1;

    private static synchronized void setRightButtonPressedImage(
            final int rightButtonPressedImage) {
        WebDialogActivity.rightButtonPressedImage = rightButtonPressedImage;
    }

    /**
     * True when any header text is non-null, or when a custom left button, right button or title
     * is supplied. Only null is tested, so an empty string still counts as content and produces a
     * header with invisible buttons and an empty title.
     */
    private boolean hasHeaderContent() {
        if (headerTitleText != null || headerBackButtonText != null
                || headerCloseButtonText != null
                || (customProperties != null && (customProperties.headerLeftButton != null
                || customProperties.headerRightButton != null
                || customProperties.headerTitle != null))) {
            return true;
        }
        return false;
    }

    /**
     * Back and forward texts must both be non-null, and then at least one of the three footer
     * texts must be non-empty. Example: back "" and forward "" with system-browser "Open" gives
     * true; a null back text gives false whatever the others hold.
     */
    private boolean hasFooterContent() {
        if (footerBackButtonText != null && footerForwardButtonText != null) {
            if (!"".equals(footerBackButtonText)
                    || !"".equals(footerForwardButtonText)
                    || !"".equals(footerSystemBrowserButtonText)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips the last extension and looks the rest up as a drawable in this package, so "icon.png"
     * becomes "icon" and "a.b.png" becomes "a.b". Resources.getIdentifier returns 0 when no such
     * drawable exists.
     */
    private static int getDrawableResourceId(final String name,
                                             final Context context) {
        int index = name.lastIndexOf('.');
        String resName = name;
        if (index != -1) {
            resName = name.substring(0, index);
        }
        return context.getResources().getIdentifier(resName, "drawable",
                context.getPackageName());
    }

    /**
     * Adds a leading # when missing, so "FF0000" and "#FF0000" both parse. Color.parseColor throws
     * IllegalArgumentException for text it cannot read.
     */
    private static int parseHexColor(String color) {
        if (!color.startsWith("#")) {
            color = "#" + color;
        }
        return Color.parseColor(color);
    }

    /**
     * Sends a message event to page script. For type HeaderLButton the payload is an object with
     * eventSourceType HeaderLButton and eventType Clicked, passed to Mxp.fireMessageEvent with
     * false as the last argument. A JSONException is only reported and logged, and then no script
     * is sent.
     */
    public final void fireClickEvent(final String type) {
        try {
            final JSONObject nameObj = new JSONObject();
            nameObj.put("eventSourceType", type);
            nameObj.put("eventType", "Clicked");
            sendJavascript("Mxp.fireMessageEvent('webdialog', " + nameObj.toString() + ", false);");
        } catch (final JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("WebDialogActivity", e);
        }

    }

    /**
     * All setup runs before super.onCreate: the fields, the result intent, both bars and the
     * argument script are in place, and the bars are passed through setHeaderLayout and
     * setFooterLayout before that call. Only the full-screen window flags are applied after it.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(final Bundle savedInstanceState) {

        LogUtil.log("WebDialogActivity", "onCreate call");

        final MxpBaseDelegator delegator = getMxpBaseDelegator();
        final WebDialogActivity activity = this;

        // Alternate click handler for custom buttons. The header ids report their click to page
        // script instead of navigating or finishing, the footer ids 103 and 104 move through web
        // history, and any other id does nothing.
        customClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                switch (v.getId()) {
                    case WebDialogActivity.headerLeftButtonId: {
                        activity.fireClickEvent("HeaderLButton");
                        break;
                    }
                    case WebDialogActivity.headerRightButtonId: {
                        activity.fireClickEvent("HeaderRButton");
                        break;
                    }
                    // appView and its engine come from the base class; at the start of history the
                    // click has no effect.
                    case 103: {// Back
                        if (activity.appView.canGoBack()) {
                            activity.appView.getEngine().goBack();
                            return;
                        }
                        break;
                    }
                    case 104: {// Forward
                        // The engine is cast to MXPSystemWebViewEngine to reach forward
                        // navigation, so this case depends on the engine being that type.
                        if (((MXPSystemWebViewEngine)activity.appView.getEngine()).canGoForward()) {
                            ((MXPSystemWebViewEngine)activity.appView.getEngine()).goForward();
                            return;
                        }
                        break;
                    }
                }
            }
        };

        // Sets the activity orientation to OrientationController.defaultOrientation before any
        // layout is built.
        orientationHelper = new OrientationController(this);
        orientationHelper.setOrientation(OrientationController.defaultOrientation);

        /* Creating intents to pass the result back to caller */
        resultExtras = new Bundle();
        resultIntent = new Intent();

        final Intent intent = getIntent();
        // The launching intent must carry extras holding a serializable WebDialogProperties under
        // "properties"; without them this line throws and the activity fails to open.
        final WebDialogProperties webDialogProperties = (WebDialogProperties) intent
                .getExtras().getSerializable("properties");

		/* setting properties from WebDialogProperties */
        headerTitleText = webDialogProperties.headerTitleText;
        headerBackButtonText = webDialogProperties.headerBackButtonText;
        headerCloseButtonText = webDialogProperties.headerCloseButtonText;

        footerBackButtonText = webDialogProperties.footerBackButtonText;
        footerForwardButtonText = webDialogProperties.footerForwardButtonText;
        footerSystemBrowserButtonText = webDialogProperties.footerSystemBrowserButtonText;

        headerTextAlign = webDialogProperties.headerTextAlign;
        argument = webDialogProperties.argument;
        useOldTheme = webDialogProperties.useOldTheme;

	/* Validating Request Header Modifiers */
        try {
            // Malformed header JSON is reported and logged, but it does not stop the dialog from
            // opening.
            if (webDialogProperties.reqHeaderValues != null) {
                requestHeaderJson = new JSONObject(
                        webDialogProperties.reqHeaderValues);
            }
        } catch (final JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("WebDialogActivity", e);
        }
        if (webDialogProperties.autoScrollDirection != null
                && !"".equals(webDialogProperties.autoScrollDirection)) {
            autoScrollDirection = webDialogProperties.autoScrollDirection;
        }
        customProperties = webDialogProperties.custom;

        // Echoes the caller's return field back unchanged, so the caller can match the result to
        // its request.
        resultIntent.putExtra(Constants.RETURNFIELD, intent.getStringExtra(Constants.RETURNFIELD));
        resultIntent.putExtras(resultExtras);
        setResult(RESULT_OK, resultIntent);

        this.setMainActivity(false);

        Button leftButton;
        Button rightButton;
        RelativeLayout.LayoutParams params;

	/////////////////////////////////////////////////////////////////////////////////////////
	//														HEADER
	/////////////////////////////////////////////////////////////////////////////////////////
        RelativeLayout.LayoutParams layoutParams;
        RelativeLayout headerLayout = null;

        // When no header content is found, headerLayout stays null and null is what reaches
        // setHeaderLayout.
        if (hasHeaderContent()) {

		/* Initialize headerLayout */
            headerLayout = new RelativeLayout(this);
            headerLayout.setBackgroundResource(getResources().getIdentifier(
                    "m_pageheader_bg", "drawable", getPackageName()));

            layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            headerLayout.setLayoutParams(layoutParams);

		/* Creting the back button */
            headerBackButton = createButton(headerLeftButtonId,
                    headerBackButtonText, RelativeLayout.ALIGN_PARENT_LEFT, -1);

            // Only a labelled back button gets the default background, a click listener and touch
            // feedback. The same resource id is saved as the left button's resting background, so
            // a custom highlighted image can restore it later.
            if (!"".equals(headerBackButtonText)) {
                final int resId = getResources().getIdentifier("m_back_btn",
                        "drawable", getPackageName());
                headerBackButton.setBackgroundResource(resId);
                headerBackButton.setOnClickListener(this);
                WebDialogActivity.setLeftButtonPressedImage(resId);
                // Fades the button to pressedAlpha while it is touched and restores normalAlpha on
                // release. Returning false leaves the event to the click listener, so the click
                // still fires.
                headerBackButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, final MotionEvent arg1) {

                        switch (arg1.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                headerBackButton.setAlpha(pressedAlpha);
                                headerBackButton.invalidate();
                                break;
                            case MotionEvent.ACTION_UP:
                                headerBackButton.setAlpha(normalAlpha);
                                headerBackButton.invalidate();
                        }
                        return false;
                    }
                });
            }

		/* Creating the close button */
            headerCloseButton = createButton(headerRightButtonId,
                    headerCloseButtonText, RelativeLayout.ALIGN_PARENT_RIGHT,
                    -1);

            if (!"".equals(headerCloseButtonText)) {
                final int resId = getResources().getIdentifier(
                        "m_pageheader_btn", "drawable", getPackageName());
                headerCloseButton.setBackgroundResource(resId);
                headerCloseButton.setOnClickListener(this);
                WebDialogActivity.setRightButtonPressedImage(resId);

                headerCloseButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, final MotionEvent arg1) {
                        switch (arg1.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                headerCloseButton.setAlpha(pressedAlpha);
                                headerCloseButton.invalidate();
                                break;
                            case MotionEvent.ACTION_UP:
                                headerCloseButton.setAlpha(normalAlpha);
                                headerCloseButton.invalidate();
                        }
                        return false;
                    }
                });
            }

		/* Creating mxpbase title view */
            String title = headerTitleText;
            // Single-line title with an endlessly repeating marquee. setSelected(true) is needed
            // because a TextView only scrolls a marquee while it is selected.
            final TextView titleView = new TextView(this);
            titleView.setId(titleViewId);
            titleView.setTextColor(Color.WHITE);

            titleView.setText(title);
            titleView.setTextSize(20);
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setMarqueeRepeatLimit(Animation.INFINITE);
            titleView.setSelected(true);
            // Maps headerTextAlign to gravity; null or an unrecognised value falls through to
            // centered.
            if ("left".equals(headerTextAlign)) {
                titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else if ("center".equals(headerTextAlign)) {
                titleView.setGravity(Gravity.CENTER_HORIZONTAL
                        | Gravity.CENTER_VERTICAL);
            } else if ("right".equals(headerTextAlign)) {
                titleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            } else {
                titleView.setGravity(Gravity.CENTER_HORIZONTAL
                        | Gravity.CENTER_VERTICAL);
            }
            titleView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.FILL_PARENT));

            // The title sits in a FrameLayout placed right of the back button and left of the
            // close button, with 10 px side margins. Both buttons are always added and INVISIBLE
            // views keep their layout space, so these anchors stay valid and an empty button still
            // reserves width.
            final FrameLayout titleHolder = new FrameLayout(this);
            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.setMargins(10, 0, 10, 0);
            params.addRule(RelativeLayout.LEFT_OF, headerCloseButton.getId());
            params.addRule(RelativeLayout.RIGHT_OF, headerBackButton.getId());
            titleHolder.setLayoutParams(params);
            // The title is wrapped in a HorizontalScrollView. fillViewport stretches a short title
            // to the full width, so its gravity has room to take effect.
            final HorizontalScrollView scrollView = new HorizontalScrollView(
                    this);
            scrollView.setId(titleScrollViewId);
            scrollView.addView(titleView);
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.setHorizontalScrollBarEnabled(false);
            scrollView.setFillViewport(true);
            // consumes touches so the title cannot be scrolled by hand
            scrollView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    return true;
                }

            });
            // A title that ErrorPacket.isWiderThanScreen reports as too wide gets a marquee in
            // autoScrollDirection; otherwise it is attached to the scroll view. The custom block
            // below repeats this test after restyling, because new text or a new font changes the
            // width.
            if (ErrorPacket.isWiderThanScreen(titleView, this)) {
                ErrorPacket.startMarquee(titleView, autoScrollDirection);
            } else {
                ErrorPacket.attachToScrollView(titleView, scrollView);
            }
            titleHolder.addView(scrollView);

            // Buttons go in before the title holder. The tree must be complete before
            // applyTitleProperties runs, because that method climbs three parents from the title
            // to reach this header.
            headerLayout.addView(headerBackButton);
            headerLayout.addView(headerCloseButton);
            headerLayout.addView(titleHolder);

            // Custom properties override the defaults just built. findViewById works here because
            // the views are already children of headerLayout.
            if (this.customProperties != null) {
                if (customProperties.headerTitle != null) {
                    final TextView customTitleView = (TextView) headerLayout
                            .findViewById(titleViewId);
                    final HorizontalScrollView customScrollView = (HorizontalScrollView) headerLayout
                            .findViewById(titleScrollViewId);
                    applyTitleProperties(customProperties.headerTitle, customTitleView);
                    if (ErrorPacket.isWiderThanScreen(customTitleView, this)) {
                        ErrorPacket.startMarquee(customTitleView,
                                customProperties.headerTitle.autoScrollDirection);
                    } else {
                        ErrorPacket.attachToScrollView(customTitleView, customScrollView);
                    }
                }
                if (this.customProperties.headerLeftButton != null) {
                    leftButton = (Button) headerLayout.findViewById(101);
                    applyButtonProperties(
                            this.customProperties.headerLeftButton, leftButton);
                }
                if (this.customProperties.headerRightButton != null) {
                    rightButton = (Button) headerLayout.findViewById(102);
                    applyButtonProperties(
                            this.customProperties.headerRightButton, rightButton);
                }
                // A custom header color replaces the m_pageheader_bg drawable. It is parsed as
                // parseHexColor does, so an unreadable value throws out of onCreate.
                if (this.customProperties.headerColor != null) {
                    String headerColor = this.customProperties.headerColor;
                    if (!headerColor.startsWith("#")) {
                        headerColor = "#" + headerColor;
                    }
                    final int color = Color.parseColor(headerColor);
                    headerLayout.setBackgroundColor(color);
                }
            }
        }

	/////////////////////////////////////////////////////////////////////////////////////////
	//														FOOTER
	/////////////////////////////////////////////////////////////////////////////////////////
        RelativeLayout footerLayout = null;
        // When no footer content is found, footerLayout stays null.
        if (hasFooterContent()) {
            footerLayout = new RelativeLayout(this);
            footerLayout.setBackgroundResource(getResources().getIdentifier(
                    "m_footer_bg", "drawable", getPackageName()));

            layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            footerLayout.setLayoutParams(layoutParams);

            // Each footer button is added only when its text is non-empty. Forward is placed right
            // of id 103 and the system-browser button right of id 104, so the three line up left
            // to right.
            if (!"".equals(footerBackButtonText)) {
                final Button footerBackButton = createButton(103,
                        footerBackButtonText, RelativeLayout.ALIGN_PARENT_LEFT,
                        -1);
                footerBackButton.setBackgroundResource(getResources()
                        .getIdentifier("m_back_btn", "drawable",
                                getPackageName()));
                footerBackButton.setOnClickListener(this);
                footerLayout.addView(footerBackButton);
            }

            if (!"".equals(footerForwardButtonText)) {
                final Button footerForwardButton = createButton(104,
                        footerForwardButtonText, RelativeLayout.RIGHT_OF, 103);
                footerForwardButton.setBackgroundResource(getResources()
                        .getIdentifier("m_forward_btn", "drawable",
                                getPackageName()));
                footerForwardButton.setOnClickListener(this);
                footerLayout.addView(footerForwardButton);
            }

            if (!"".equals(footerSystemBrowserButtonText)) {
                final Button footerSystemBrowserButton = createButton(105,
                        footerSystemBrowserButtonText, RelativeLayout.RIGHT_OF,
                        104);
                footerSystemBrowserButton.setBackgroundResource(getResources()
                        .getIdentifier("m_pageheader_btn", "drawable",
                                getPackageName()));
                footerSystemBrowserButton.setOnClickListener(this);
                footerLayout.addView(footerSystemBrowserButton);
            }
        }

        // Both bars are given to the base class before super.onCreate runs; either may be null.
        super.setHeaderLayout(headerLayout);
        super.setFooterLayout(footerLayout);

        // The script is registered with the delegator rather than sent here, and it ends with true
        // where fireClickEvent uses false. Example: argument {"a":1} produces
        // Mxp.fireMessageEvent('webdialog', {"a":1}, true);.
        if (argument != null) {
            delegator.addDynamicJavaScript(new MxpDyamicJavaScriptIF() {
                @Override
                public void execute(final MxpBaseDelegator delegator) {
                    final StringBuffer sb = new StringBuffer(
                            "Mxp.fireMessageEvent('webdialog', ");
                    sb.append(argument);
                    sb.append(", true);");
                    delegator.sendJavascript(sb.toString());
                }
            });
        }

        super.onCreate(savedInstanceState);

        // Window flags are applied only after super.onCreate has run.
        FullScreenManager fullScreenManager = new FullScreenManager(this);
        fullScreenManager.applyWindowFlags();
    }

    /**
     * Applies one custom description to a header button. customProperties and its entry for this
     * button's side must be non-null, because the resolved alignment is written back there. Any id
     * other than the left header id is treated as the right button.
     */
    private void applyButtonProperties(
            final WebDialogButtonProperties buttonProperties,
            final Button button) {
        // Null text clears the label, so a custom button without text shows none even when the
        // intent supplied a label.
        if (buttonProperties.text != null) {
            button.setText(buttonProperties.text);
        } else {
            button.setText("");
        }
        // A custom image becomes the resting background and is recorded in the matching static
        // slot for the touch listener below. An unknown name resolves to 0, and
        // setBackgroundResource(0) removes the background.
        if (buttonProperties.image != null) {
            final int resId = getDrawableResourceId(buttonProperties.image,
                    this);
            button.setBackgroundResource(resId);
            if (button.getId() == headerLeftButtonId) {
                WebDialogActivity.setLeftButtonPressedImage(resId);
            } else if (button.getId() == headerRightButtonId) {
                WebDialogActivity.setRightButtonPressedImage(resId);
            }
        }
        // The font is first loaded as an asset path. If that throws a RuntimeException, the same
        // string is treated as a family name for Typeface.create.
        if (buttonProperties.font != null) {
            Typeface tf;
            try {
                tf = Typeface.createFromAsset(getAssets(),
                        buttonProperties.font);
            } catch (final RuntimeException e) {
                tf = Typeface.create(buttonProperties.font, Typeface.NORMAL);
            }
            button.setTypeface(tf);
        }
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the size is in density-independent pixels.
        // Zero or a negative value keeps the 16 sp set by createButton.
        if (buttonProperties.fontSize > 0) {
            button.setTextSize(1, buttonProperties.fontSize);
        }
        if (buttonProperties.textColor != null) {
            button.setTextColor(DrawableColorUtil.parseColor(buttonProperties.textColor));
        }
        // Alignment is chosen in order: the button's own textAlign, then headerTextAlign, then
        // center. Unknown values also center.
        if (buttonProperties.textAlign != null) {
            if (buttonProperties.textAlign.equals("left")) {
                button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            } else {
                if (buttonProperties.textAlign.equals("center")) {
                    button.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
                } else {
                    if (buttonProperties.textAlign.equals("right")) {
                        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    } else {
                        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
                    }
                }
            }
            if (button.getId() == headerLeftButtonId) {// left button
                customProperties.headerLeftButton.textAlign = buttonProperties.textAlign;
            } else // right button
            {
                customProperties.headerRightButton.textAlign = buttonProperties.textAlign;
            }
        } else {
            if (headerTextAlign != null) {
                if (headerTextAlign.equals("left")) {
                    button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                } else {
                    if (headerTextAlign.equals("center")) {
                        button.setGravity(Gravity.CENTER_VERTICAL
                                | Gravity.CENTER);
                    } else {
                        if (headerTextAlign.equals("right")) {
                            button.setGravity(Gravity.CENTER_VERTICAL
                                    | Gravity.RIGHT);
                        } else {
                            button.setGravity(Gravity.CENTER_VERTICAL
                                    | Gravity.CENTER);
                        }
                    }
                }
                if (button.getId() == headerLeftButtonId) {// left button
                    customProperties.headerLeftButton.textAlign = headerTextAlign;
                } else // right button
                {
                    customProperties.headerRightButton.textAlign = headerTextAlign;
                }
            } else {
                button.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
                if (button.getId() == headerLeftButtonId) {// left button
                    customProperties.headerLeftButton.textAlign = "center";
                } else {// right button
                    customProperties.headerRightButton.textAlign = "center";
                }
            }
        }

        // With a highlighted image, a press swaps the background to it, and release restores the
        // resting image saved in the static slot when one was saved. Returning false in every
        // branch keeps the click listener working.
        if (buttonProperties.highlightedImage != null) {
            final int pressResId = getDrawableResourceId(buttonProperties.highlightedImage, this);
            button.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    if (v.getId() == headerLeftButtonId && event.getAction() == MotionEvent.ACTION_DOWN) {
                        button.setBackgroundResource(pressResId);
                    } else if (v.getId() == headerLeftButtonId && event.getAction() == MotionEvent.ACTION_UP) {
                        if (leftButtonPressedImage != -1) {
                            button.setBackgroundResource(leftButtonPressedImage);
                        }
                        button.invalidate();
                        return false;
                    } else if (v.getId() == headerRightButtonId && event.getAction() == MotionEvent.ACTION_DOWN) {
                        button.setBackgroundResource(pressResId);
                    } else if (v.getId() == headerRightButtonId && event.getAction() == MotionEvent.ACTION_UP) {
                        if (rightButtonPressedImage != -1) {
                            button.setBackgroundResource(rightButtonPressedImage);
                        }
                    } else {
                        return false;
                    }

                    button.invalidate();
                    return false;
                }
            });
        } else {
            // Without a highlighted image, the button fades to pressedAlpha while pressed. This
            // replaces any touch listener that onCreate set on the button.
            final WebDialogActivity activity = this;
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent arg1) {
                    switch (arg1.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            button.setAlpha(activity.pressedAlpha);
                            button.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                            button.setAlpha(activity.normalAlpha);
                            button.invalidate();
                    }
                    return false;
                }
            });
        }

        // createButton hides buttons with empty text, so a custom button is forced visible even
        // when it carries only an image.
        if (button.getVisibility() != View.VISIBLE) {
            button.setVisibility(View.VISIBLE);
        }

        button.setClickable(true);
        // useCustomClickEvent sends clicks to customClickListener, which reports them to page
        // script, instead of to onClick, which navigates or finishes.
        if (buttonProperties.useCustomClickEvent) {
            button.setOnClickListener(customClickListener);
        } else {
            button.setOnClickListener(this);
        }
    }

    /**
     * Applies custom styling to the header title. Like applyButtonProperties, it needs
     * customProperties.headerTitle to be non-null, because the resolved alignment is written back
     * to it.
     */
    private void applyTitleProperties(
            final WebDialogTitleProperties titleProperties, final TextView title) {
        if (titleProperties.text != null) {
            title.setText(titleProperties.text);
        } else {
            title.setText("");
        }

        if (titleProperties.image != null) {
            title.setBackgroundResource(getDrawableResourceId(
                    titleProperties.image, this));
        }

        if (titleProperties.font != null) {
            Typeface tf;
            try {
                tf = Typeface.createFromAsset(getAssets(), titleProperties.font);
            } catch (final RuntimeException e) {
                tf = Typeface
                        .create(titleProperties.font, Typeface.NORMAL);
            }
            title.setTypeface(tf);
        }

        if (titleProperties.fontSize > 0) {
            title.setTextSize(1, titleProperties.fontSize);
        }

        if (titleProperties.textColor != null) {
            title.setTextColor(DrawableColorUtil.parseColor(titleProperties.textColor));
        }

        // The color goes on the third ancestor: the title's HorizontalScrollView, then the
        // FrameLayout holder, then the header RelativeLayout. It therefore colors the whole
        // header, and nothing happens when that ancestor is not a RelativeLayout.
        if (titleProperties.backgroundColor != null) {
            if (title.getParent().getParent().getParent() instanceof RelativeLayout) {
                final RelativeLayout linearLayout = (RelativeLayout) title
                        .getParent().getParent().getParent();
                linearLayout.setBackgroundColor(DrawableColorUtil.parseColor(
                        titleProperties.backgroundColor));
            }
        }

        // Any value other than true, compared case-insensitively, hides the title with INVISIBLE,
        // which keeps its space in the layout.
        if (titleProperties.visible != null) {
            if (titleProperties.visible.toLowerCase().equals("true")) {
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.INVISIBLE);
            }
        }

        // Same order as for buttons: the title's own textAlign, then headerTextAlign, then center.
        if (titleProperties.textAlign != null) {
            if (titleProperties.textAlign.equals("left")) {
                title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            } else {
                if (titleProperties.textAlign.equals("center")) {
                    title.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
                } else {
                    if (titleProperties.textAlign.equals("right")) {
                        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    } else {
                        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
                    }
                }
            }
            // Both branches write the same field, so the title's id does not change the outcome.
            if (title.getId() == titleViewId) {
                customProperties.headerTitle.textAlign = titleProperties.textAlign;
            } else {
                customProperties.headerTitle.textAlign = titleProperties.textAlign;
            }
        } else {
            if (headerTextAlign != null) {
                if (headerTextAlign.equals("left")) {
                    title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                } else {
                    if (headerTextAlign.equals("center")) {
                        title.setGravity(Gravity.CENTER_VERTICAL
                                | Gravity.CENTER);
                    } else {
                        if (headerTextAlign.equals("right")) {
                            title.setGravity(Gravity.CENTER_VERTICAL
                                    | Gravity.RIGHT);
                        } else {
                            title.setGravity(Gravity.CENTER_VERTICAL
                                    | Gravity.CENTER);
                        }
                    }
                }
                if (title.getId() == titleViewId) {
                    customProperties.headerTitle.textAlign = headerTextAlign;
                } else {
                    customProperties.headerTitle.textAlign = headerTextAlign;
                }
            } else {
                title.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
                if (title.getId() == titleViewId) {
                    customProperties.headerTitle.textAlign = "center";
                } else {
                    customProperties.headerTitle.textAlign = "center";
                }
            }
        }
    }

    /**
     * Applies customProperties to a header that has already been built and returns that same
     * layout. It needs customProperties to be non-null and the header to use the fixed ids, as
     * createHeaderLayout provides. Steps run in the order title, left button, right button, header
     * color.
     */
    private RelativeLayout applyHeaderProperties(
            final RelativeLayout headerLayout) {
        Button leftButton;
        Button rightButton;
        int color;
        if (customProperties.headerTitle != null) {
            final TextView titleView = (TextView) headerLayout
                    .findViewById(titleViewId);
            final HorizontalScrollView scrollView = (HorizontalScrollView) headerLayout
                    .findViewById(17152);
            applyTitleProperties(customProperties.headerTitle, titleView);
            if (ErrorPacket.isWiderThanScreen(titleView, this)) {
                ErrorPacket.startMarquee(titleView,
                        customProperties.headerTitle.autoScrollDirection);
            } else {
                ErrorPacket.attachToScrollView(titleView, scrollView);
            }
        }
        if (customProperties.headerLeftButton != null) {
            leftButton = (Button) headerLayout.findViewById(101);
            applyButtonProperties(customProperties.headerLeftButton, leftButton);
        }
        if (customProperties.headerRightButton != null) {
            rightButton = (Button) headerLayout.findViewById(102);
            applyButtonProperties(customProperties.headerRightButton,
                    rightButton);
        }
        if (customProperties.headerColor != null) {
            color = parseHexColor(customProperties.headerColor);
            headerLayout.setBackgroundColor(color);
        }
        return headerLayout;
    }

    /**
     * Builds the same header that onCreate builds inline, taking the title from createTitleView.
     * The buttons are stored in the fields the touch listeners read, and a resting background is
     * recorded for each side whose text is non-empty.
     */
    @SuppressWarnings("deprecation")
    private RelativeLayout createHeaderLayout() {
        RelativeLayout headerLayout = new RelativeLayout(this);
        headerLayout.setBackgroundResource(getResources().getIdentifier(
                "m_pageheader_bg", "drawable", getPackageName()));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerLayout.setLayoutParams(layoutParams);

        headerBackButton = createButton(headerLeftButtonId, headerBackButtonText,
                RelativeLayout.ALIGN_PARENT_LEFT, -1);

        if (!"".equals(headerBackButtonText)) {
            final int resId = getResources().getIdentifier("m_back_btn",
                    "drawable", getPackageName());
            headerBackButton.setBackgroundResource(resId);
            headerBackButton.setOnClickListener(this);
            WebDialogActivity.setLeftButtonPressedImage(resId);

            headerBackButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent arg1) {

                    switch (arg1.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            headerBackButton.setAlpha(pressedAlpha);
                            headerBackButton.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                            headerBackButton.setAlpha(normalAlpha);
                            headerBackButton.invalidate();
                    }
                    return false;
                }
            });
        }

        headerCloseButton = createButton(headerRightButtonId,
                headerCloseButtonText, RelativeLayout.ALIGN_PARENT_RIGHT, -1);

        if (!"".equals(headerCloseButtonText)) {
            final int resId = getResources().getIdentifier("m_pageheader_btn",
                    "drawable", getPackageName());
            headerCloseButton.setBackgroundResource(resId);
            headerCloseButton.setOnClickListener(this);
            WebDialogActivity.setRightButtonPressedImage(resId);
            headerCloseButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent arg1) {
                    switch (arg1.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            headerCloseButton.setAlpha(pressedAlpha);
                            headerCloseButton.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                            headerCloseButton.setAlpha(normalAlpha);
                            headerCloseButton.invalidate();
                    }
                    return false;
                }
            });
        }

        // Title alignment follows headerTextAlign; custom title properties are not applied here.
        TextView titleView = createTitleView(titleViewId, headerTitleText);

        final FrameLayout titleHolder = new FrameLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.setMargins(10, 0, 10, 0);
        params.addRule(RelativeLayout.LEFT_OF, headerCloseButton.getId());
        params.addRule(RelativeLayout.RIGHT_OF, headerBackButton.getId());
        titleHolder.setLayoutParams(params);
        final HorizontalScrollView scrollView = new HorizontalScrollView(
                this);
        scrollView.setId(titleScrollViewId);
        scrollView.addView(titleView);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setFillViewport(true);
        // consumes touches so the title cannot be scrolled by hand
        scrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return true;
            }

        });
        if (ErrorPacket.isWiderThanScreen(titleView, this)) {
            ErrorPacket.startMarquee(titleView, autoScrollDirection);
        } else {
            ErrorPacket.attachToScrollView(titleView, scrollView);
        }
        titleHolder.addView(scrollView);

        headerLayout.addView(headerBackButton);
        headerLayout.addView(headerCloseButton);
        headerLayout.addView(titleHolder);
        return headerLayout;
    }

    /**
     * Builds the footer under the same rules that onCreate uses inline. It does not consult
     * hasFooterContent, so with all texts empty it returns a bar holding only its background.
     */
    @SuppressWarnings("deprecation")
    private RelativeLayout createFooterLayout() {
        RelativeLayout footerLayout = new RelativeLayout(this);
        footerLayout.setBackgroundResource(getResources().getIdentifier(
                "m_footer_bg", "drawable", getPackageName()));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        footerLayout.setLayoutParams(layoutParams);

        if (!"".equals(footerBackButtonText)) {
            final Button footerBackButton = createButton(103,
                    footerBackButtonText, RelativeLayout.ALIGN_PARENT_LEFT, -1);
            footerBackButton.setBackgroundResource(getResources()
                    .getIdentifier("m_back_btn", "drawable", getPackageName()));
            footerBackButton.setOnClickListener(this);
            footerLayout.addView(footerBackButton);
        }

        if (!"".equals(footerForwardButtonText)) {
            final Button footerForwardButton = createButton(104,
                    footerForwardButtonText, RelativeLayout.RIGHT_OF, 103);
            footerForwardButton.setBackgroundResource(getResources()
                    .getIdentifier("m_forward_btn", "drawable", getPackageName()));
            footerForwardButton.setOnClickListener(this);
            footerLayout.addView(footerForwardButton);
        }

        if (!"".equals(footerSystemBrowserButtonText)) {
            final Button footerSystemBrowserButton = createButton(105,
                    footerSystemBrowserButtonText, RelativeLayout.RIGHT_OF, 104);
            footerSystemBrowserButton.setBackgroundResource(getResources()
                    .getIdentifier("m_pageheader_btn", "drawable", getPackageName()));
            footerSystemBrowserButton.setOnClickListener(this);
            footerLayout.addView(footerSystemBrowserButton);
        }

        return footerLayout;
    }

    /**
     * Creates a button with the given id and label, one RelativeLayout placement rule and vertical
     * centering. LEFT_OF and RIGHT_OF take ruleAnchor as the sibling id; any other rule, such as
     * ALIGN_PARENT_LEFT, is added without an anchor, and ruleAnchor is ignored, which is why
     * callers pass -1.
     */
    @SuppressWarnings("deprecation")
    private Button createButton(final int id, final String text,
                                final int ruleId, final int ruleAnchor) {
        Button button;
        if (useOldTheme) {
            final ContextThemeWrapper ctw = new ContextThemeWrapper(this,
                    android.R.style.Theme);
            button = new Button(ctw);
        } else {
            button = new Button(this);
        }
        button.setId(id);
        // Null or empty text gives an INVISIBLE button that still takes layout space. Labelled
        // buttons get white 16 sp text aligned by headerTextAlign.
        if (text == null || text.equals("")) {
            button.setVisibility(View.INVISIBLE);
        } else {
            button.setVisibility(View.VISIBLE);
            button.setText(text);
            button.setTextSize(16);
            button.setTextColor(Color.WHITE);
            if ("left".equals(headerTextAlign)) {
                button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else if ("center".equals(headerTextAlign)) {
                button.setGravity(Gravity.CENTER_HORIZONTAL
                        | Gravity.CENTER_VERTICAL);
            } else if ("right".equals(headerTextAlign)) {
                button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            } else {
                button.setGravity(Gravity.CENTER_HORIZONTAL
                        | Gravity.CENTER_VERTICAL);
            }
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (ruleId == RelativeLayout.LEFT_OF
                || ruleId == RelativeLayout.RIGHT_OF) {
            params.addRule(ruleId, ruleAnchor);
        } else {
            params.addRule(ruleId);
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        button.setLayoutParams(params);
        return button;
    }

    @SuppressWarnings("deprecation")
    private TextView createTitleView(final int id, final String text) {
        TextView titleView = new TextView(this);
        titleView.setId(id);
        titleView.setTextColor(Color.WHITE);
        titleView.setText(text);
        titleView.setTextSize(20);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        titleView.setMarqueeRepeatLimit(Animation.INFINITE);
        titleView.setSelected(true);
        if ("left".equals(headerTextAlign)) {
            titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        } else if ("center".equals(headerTextAlign)) {
            titleView.setGravity(Gravity.CENTER_HORIZONTAL
                    | Gravity.CENTER_VERTICAL);
        } else if ("right".equals(headerTextAlign)) {
            titleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        } else {
            titleView.setGravity(Gravity.CENTER_HORIZONTAL
                    | Gravity.CENTER_VERTICAL);
        }
        titleView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));
        return titleView;
    }

    /**
     * Default click handling for the header and footer buttons, using the web view from the base
     * delegator. Unknown ids are ignored.
     */
    @Override
    public void onClick(final View v) {
        final WebView webView = getMxpBaseDelegator().getAppView();
        switch (v.getId()) {
            // The left header button first steps back through web history and finishes the
            // activity only when there is nothing to go back to.
            case headerLeftButtonId: {
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
                finish();
                break;
            }
            // The close button finishes at once, whatever the web history holds.
            case headerRightButtonId: {
                finish();
                return;
            }
            // The footer back and forward buttons do nothing at the start or end of history; they
            // never close the dialog.
            case 103: {// Back
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
                break;
            }
            case 104: {// Forward
                if (webView.canGoForward()) {
                    webView.goForward();
                    return;
                }
                break;
            }
            // Hands the current URL to AppIntentHelper.launchApp with
            // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS and an empty map, and the dialog stays open. A
            // null URL or a failed launch changes nothing on screen; a failure is only reported
            // and logged.
            case 105: {// open the current page in the device's default application
                final String currentUrl = webView.getUrl();
                if (currentUrl != null) {
                    try {
                        final ArrayList<String> flags = new ArrayList<String>();
                        flags.add("FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS");
                        AppIntentHelper.launchApp(this, currentUrl,
                                new HashMap<String, String>(), flags, false);
                        return;
                    } catch (final Exception fe) {
                        MXPReportHandler.getInstance().reportThrowable(fe);
                        LogUtil.log("WebDialogActivity", fe);
                    }
                }
                break;
            }
        }
    }

    /**
     * Static accessors expose the fixed view ids, so other code can find header views with
     * findViewById.
     */
    public static int getTitleViewId() {
        return WebDialogActivity.titleViewId;
    }

    public static int getTitleScrollViewId() {
        return WebDialogActivity.titleScrollViewId;
    }

    public static int getHeaderLeftButtonId() {
        return WebDialogActivity.headerLeftButtonId;
    }

    public static int getHeaderRightButtonId() {
        return WebDialogActivity.headerRightButtonId;
    }

    /** The header buttons are built in code with no inner view, so the inner button is the button. */
    public static int getHeaderLeftButtonInnerButtonId() {
        return WebDialogActivity.headerLeftButtonId;
    }

    public static int getHeaderRightButtonInnerButtonId() {
        return WebDialogActivity.headerRightButtonId;
    }

    /**
     * These return drawable names as strings, not resource ids. The back and close names match the
     * defaults set in onCreate and createHeaderLayout.
     */
    public static String getTransparentButtonDrawableId() {
        return "m_transparent_btn";
    }

    public static String getHeaderLeftButtonBackgroundDrawableId() {
        return "m_back_btn";
    }

    public static String getHeaderRightButtonBackgroundDrawableId() {
        return "m_pageheader_btn";
    }

    /**
     * Returns the resting background last recorded for the left header button, or -1 if none has
     * been recorded yet in this process.
     */
    public static int getLeftButtonPressedImage() {
        return leftButtonPressedImage;
    }

    public static int getRightButtonPressedImage() {
        return rightButtonPressedImage;
    }

}
