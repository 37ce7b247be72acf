/*
 * Shows Android toasts for a Cordova page and reports back what happens to them. A "show" call
 * reads the message, duration, position and optional styling and data. On the UI thread it then
 * builds and styles the toast, installs a touch listener, starts a timer for the toast's end and
 * answers with a kept OK result. Touch and hide events later arrive on that same callback through
 * sendEvent. A "hide" call, or the app pausing, cancels the current toast, its touch listener and
 * the timer, and show calls are ignored while paused.
 */
package com.solvador.command.toast;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BToast extends CordovaPlugin {

    /**
     * Gravity flags: top is 49, bottom is 81 and center is 17, which the touch hit-test below
     * compares against numerically.
     */
    private static final int topGravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    private static final int bottomGravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
    private static final int centerGravity = Gravity.CENTER;
    private static final String hideAction = "hide";
    private static final String showAction = "show";
    /**
     * Pixels between the toast and the top or bottom edge, before addPixelsY is applied.
     */
    private static final int positionOffset = 20;
    private static final boolean legacyMode = false;
    private ViewGroup contentView;
    /**
     * Static, so across all instances it holds only the timer of the latest show call;
     * dismissToast cancels it so its hide event does not fire.
     */
    static CountDownTimer countDownTimer;
    /**
     * Set only once a toast is about to be shown; read by dismissToast and by the content-view
     * hit-test.
     */
    Toast toast;
    /**
     * Message and data of the latest show call, reported with the event sent when hide is called.
     */
    private String lastMessage;
    private JSONObject lastData;
    /**
     * True between onPause and onResume; show calls are dropped while it is set.
     */
    private boolean paused;

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext context) throws JSONException {
        if (hideAction.equals(action)) {
            // The hide event goes out on the hide call's own callback before the toast is
            // cancelled; lastMessage and lastData are still null if nothing was shown yet.
            BToast.sendEvent(hideAction, this.lastMessage, this.lastData, context);
            dismissToast();
            context.success();
            return true;
        } else if (showAction.equals(action)) {
            if (this.paused) {
                // Returns without any result on the callback, so the page gets neither success nor
                // error for a show made while paused.
                return true;
            }

            // message, duration and position are required; getString throws JSONException for a
            // missing key, which execute passes on to its caller.
            final JSONObject options = args.getJSONObject(0);
            final String text = options.getString("message");
            final Spannable centeredText = new SpannableString(text);
            // Centers the text with an alignment span; Math.max keeps the span end at 0 for an
            // empty message.
            centeredText.setSpan(
                    new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                    0,
                    Math.max(text.length() - 1, 0),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
            );
            final String duration = options.getString("duration");
            final String position = options.getString("position");
            // addPixelsY shifts the toast vertically and defaults to 0; data is echoed back with
            // every event and stays null when absent, as styling does through optJSONObject.
            final int addPixelsY = options.has("addPixelsY") ? options.getInt("addPixelsY") : 0;
            final JSONObject data = options.has("data") ? options.getJSONObject("data") : null;
            final JSONObject styling = options.optJSONObject("styling");

            // Stored before the UI work runs, so a hide that arrives in between still reports this
            // message.
            lastMessage = text;
            lastData = data;

            // Toast and view work runs on the UI thread; execute returns true at once, and any
            // duration or position error reaches the page later through context.error.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int dur;
                    try {
                        // Maps 'short' to 2000 ms and 'long' to 4000 ms, otherwise parses
                        // milliseconds: "3000" gives 3000, while "3s" throws and ends the call
                        // with an error.
                        dur = "short".equalsIgnoreCase(duration) ? 2000 : "long".equalsIgnoreCase(duration) ? 4000 : Integer.parseInt(duration);
                    } catch (NumberFormatException e) {
                        context.error("invalid duration. valid options are 'short', 'long' or a number of milliseconds");
                        return;
                    }
                    // Only 'short' gets LENGTH_SHORT; 'long' and every numeric duration use
                    // LENGTH_LONG, while dur separately decides when the hide event fires.
                    Toast toast = Toast.makeText(useActivityWindowContext ? cordova.getActivity().getWindow().getContext() : cordova.getActivity().getApplicationContext(), centeredText, "short".equalsIgnoreCase(duration) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
                    // From API 30 on a text toast has no view, so it gets one holding the message
                    // for the styling and the touch hit-test below.
                    if (toast.getView() == null) {
                        TextView messageView = new TextView(cordova.getActivity());
                        messageView.setId(android.R.id.message);
                        messageView.setText(centeredText);
                        messageView.setBackgroundResource(android.R.drawable.toast_frame);
                        // This padding matches the styling defaults of 50 horizontal and 30
                        // vertical pixels.
                        messageView.setPadding(50, 30, 50, 30);
                        toast.setView(messageView);
                    }
                    // Offsets are in pixels: top with addPixelsY 30 gets offset 50, bottom with
                    // addPixelsY 30 gets offset -10, and center gets addPixelsY itself. Any other
                    // position ends the call before the toast is shown.
                    if ("top".equals(position)) {
                        toast.setGravity(topGravity, 0, addPixelsY + positionOffset);
                    } else if ("bottom".equals(position)) {
                        toast.setGravity(bottomGravity, 0, positionOffset - addPixelsY);
                    } else if ("center".equals(position)) {
                        toast.setGravity(centerGravity, 0, addPixelsY);
                    } else {
                        context.error("invalid position. valid options are 'top', 'center' and 'bottom'");
                        return;
                    }
                    // Absent keys fall back to a dark grey background, white text, 0.8 opacity,
                    // corner radius 100 and padding of 50 by 30; textSize -1 keeps the system
                    // size.
                    if (styling != null) {
                        String backgroundColor = styling.optString("backgroundColor", "#333333");
                        String textColor = styling.optString("textColor", "#ffffff");
                        Double textSize = styling.optDouble("textSize", -1);
                        double opacity = styling.optDouble("opacity", 0.8);
                        int cornerRadius = styling.optInt("cornerRadius", 100);
                        int horizontalPadding = styling.optInt("horizontalPadding", 50);
                        int verticalPadding = styling.optInt("verticalPadding", 30);
                        GradientDrawable gradientDrawable = new GradientDrawable();
                        gradientDrawable.setCornerRadius(cornerRadius);
                        // Opacity is scaled to an alpha from 0 to 255: the default 0.8 gives 204.
                        gradientDrawable.setAlpha((int)(opacity * 255));
                        gradientDrawable.setColor(Color.parseColor(backgroundColor));
                        toast.getView().setBackground(gradientDrawable);
                        // Found by android.R.id.message, which the view built above also carries.
                        TextView textView = ((TextView)toast.getView().findViewById(android.R.id.message));
                        textView.setTextColor(Color.parseColor(textColor));
                        if (textSize > -1) {
                            textView.setTextSize(textSize.floatValue());
                        }
                        toast.getView().setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                        toast.getView().setElevation(6);
                    }

                    // With the activity window context, the touch is caught on the content view
                    // behind the toast and hit-tested against the toast's area. The listener stays
                    // until dismissToast removes it or a touch finds no toast shown.
                    if (useActivityWindowContext) {
                        getContentView().setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    Toast shownToast = BToast.this.toast;
                                    // Once the toast is gone, the listener removes itself and
                                    // returns false, so the touch goes on to the page.
                                    if (shownToast == null || !shownToast.getView().isShown()) {
                                        getContentView().setOnTouchListener(null);
                                        return false;
                                    }

                                    // Hit-test the touch against the toast's on-screen bounds
                                    float toastWidth = (float) shownToast.getView().getWidth();
                                    // The toast is centered horizontally: in a 1080 px wide view,
                                    // a 400 px toast spans x 340 to 740.
                                    float minX = (float)(view.getWidth() / 2) - toastWidth / 2;
                                    float maxX = (float)(view.getWidth() / 2) + toastWidth / 2;

                                    float minY;
                                    float maxY;

                                    float gravity = shownToast.getGravity();
                                    float y = shownToast.getYOffset();
                                    float toastHeight = shownToast.getView().getHeight();
                                    // With view height 1920, offset 20 and toast height 100,
                                    // bottom gravity gives y 1800 to 1900, and center gravity
                                    // gives 930 to 1030 (960 + 20, plus or minus 50).
                                    if (gravity == 81.0F) {
                                        minY = (float)view.getHeight() - y - toastHeight;
                                        maxY = (float)view.getHeight() - y;
                                    } else if (gravity == 17) {
                                        minY = (float)(view.getHeight() / 2) + y - toastHeight / 2.0F;
                                        maxY = (float)(view.getHeight() / 2) + y + toastHeight / 2.0F;
                                    } else {
                                        // Top gravity: the area starts at the offset and runs down
                                        // for the toast's height.
                                        minY = y;
                                        maxY = y + toastHeight;
                                    }

                                    float touchX = event.getX();
                                    float touchY = event.getY();
                                    boolean touchedToast = touchX >= minX && touchX <= maxX && touchY >= minY && touchY <= maxY;

                                    // Only a touch inside the toast is consumed; touches elsewhere
                                    // return false and reach the page.
                                    if (touchedToast) {
                                        sendEvent("touch", text, data, context);
                                        return true;
                                    }
                                }
                                return false;
                            }
                        });
                    } else {
                        // Otherwise the listener goes on the toast's own view, and every press on
                        // it counts as a touch event.
                        toast.getView().setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    sendEvent("touch", text, data, context);
                                    return true;
                                }
                                return false;
                            }
                        });
                    }

                    // Fires once after dur ms; the ticks every 2500 ms do nothing. On finish it
                    // sends hide on the show callback and cancels the toast built in this run.
                    countDownTimer = new CountDownTimer(dur, 2500) {
                        @Override
                        public void onTick(long millisUntilFinished) {}

                        @Override
                        public void onFinish() {
                            sendEvent("hide", text, data, context);
                            toast.cancel();
                        }
                    }.start();
                    // Set just before show, so the content-view hit-test and dismissToast act on
                    // this toast.
                    BToast.this.toast = toast;
                    toast.show();

                    // A kept OK result with no payload, so the callback stays open for the touch
                    // and hide events sent later.
                    PluginResult result = new PluginResult(PluginResult.Status.OK);
                    result.setKeepCallback(true);
                    context.sendPluginResult(result);

                }
            });
            return true;
        } else {
            // Unknown actions fail the call and return false.
            context.error("toast." + action + " is not a supported function. Did you mean '" + showAction + "'?");
            return false;
        }
    }

    /**
     * Cancels the current toast and detaches the content-view touch listener, then stops the timer
     * so no late hide event is sent; if nothing was shown yet, both checks are skipped.
     */
    private void dismissToast() {
        if (this.toast != null) {
            this.toast.cancel();
            this.getContentView().setOnTouchListener(null);
        }
        if (BToast.countDownTimer != null) {
            BToast.countDownTimer.cancel();
        }
    }

    /**
     * Wraps the event name, message and data into one object; always returns true.
     */
    static boolean sendEvent(String event, String message, JSONObject data, CallbackContext context) {
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("event", event);
            dataObj.put("message", message);
            // org.json drops a key that is put with a null value, so a null message or data leaves
            // that key out.
            dataObj.put("data", data);
        } catch (JSONException e) {
            // A JSONException is only printed; the result is still sent with whatever keys were
            // set.
            e.printStackTrace();
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, dataObj);
        // Kept, so every touch and the hide reach the page on the show call's callback.
        result.setKeepCallback(true);
        context.sendPluginResult(result);
        return true;
    }

    static final boolean useActivityWindowContext = true;

    /**
     * On first use, caches the first child of the activity's content frame, the page's root view.
     */
    final ViewGroup getContentView() {
        if (this.contentView == null) {
            this.contentView = (ViewGroup) ((ViewGroup) cordova.getActivity().findViewById(android.R.id.content)).getChildAt(0);
        }

        return this.contentView;
    }

    @Override
    public void onPause(boolean multitasking) {
        dismissToast();
        this.paused = true;
    }

    @Override
    public void onResume(boolean multitasking) {
        this.paused = false;
    }
}
