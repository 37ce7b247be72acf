/*
 * A View whose constructor builds a loading overlay directly into the activity's root layout
 * instead of a popup. When no overlay is active, it marks one active, builds an animated image
 * from comma-separated drawable names plus optional text, and adds that layout, not this view, to
 * the root layout. It then installs a back-key listener on the layout, which blocks the back key
 * unless key handling is enabled in configuration.
 */
package com.solvador.command.loading;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.util.DrawableColorUtil;

import java.util.ArrayList;

public class MXPLoadingViewController extends View {

    private boolean loadingShown;
    private View.OnKeyListener keyListener;
    private float loadingAlpha = 0.6f;
    private String loadingUrl;
    private String loadingTitle;
    private LinearLayout loadingLayout;
    private ImageView loadingImage;
    private TextView loadingTextView;

    private MXPLoadingViewController(Context context, MXPBaseActivity la) {
        super(context);

        // Uses the 0.6 default for this view's alpha rather than the configured opacity.
        setAlpha(loadingAlpha);

        if (!(LoadingState.isLoadingActive())) {
            // Set before building, so plugin page events treat loading as active from this point;
            // nothing in this class clears it.
            LoadingState.setLoadingActive(true);

            loadingImage = new ImageView(context);
            ArrayList<Drawable> frames = new ArrayList<>();

            if (!MxpBaseProperties.loadingImages.isEmpty()) {
                String[] imageList = MxpBaseProperties.loadingImages.split(",");
                Drawable startDrawable;
                for (String image : imageList) {
                    image = image.trim();

                    // Entry names are trimmed, and null drawables are skipped.
                    startDrawable = this.getResources().getDrawable(DrawableColorUtil.getDrawableResourceId(image, context), null);
                    if (startDrawable != null) {
                        frames.add(startDrawable);
                    }
                }
            }
            // Per-frame duration in milliseconds: the configured interval, or 1 when it is -1.
            int pendingFrameCount;
            if (MxpBaseProperties.loadingAnimationInterval != -1)
                pendingFrameCount = MxpBaseProperties.loadingAnimationInterval;
            else
                pendingFrameCount = 1;
            AnimationDrawable loadingAnimation = new AnimationDrawable();
            for (int i = 0; i < frames.size(); i++)
                loadingAnimation.addFrame(frames.get(i), pendingFrameCount);
            loadingAnimation.setOneShot(false);
            loadingAnimation.setVisible(true, true);

            loadingImage.setBackground(loadingAnimation);

            loadingImage.setScaleType(ImageView.ScaleType.CENTER);

            // Starts the animation from the image view's queue, reading the drawable back from its
            // background.
            loadingImage.post(new Runnable() {
                public final void run() {
                    AnimationDrawable drawable = (AnimationDrawable) loadingImage.getBackground();
                    drawable.start();
                }
            });


            // loadingImage was just assigned, so on this path the layout is always created.
            if (loadingImage != null) {
                loadingLayout = new LinearLayout(context);
                LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                loadingLayout.setGravity(Gravity.CENTER);
                loadingLayout.setOrientation(LinearLayout.VERTICAL);

                loadingLayout.setLayoutParams(llparams);

                // The image is added only when loading is configured visible, while the text below
                // is added either way.
                if (MxpBaseProperties.loadingVisible) {

                    llparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    llparams.bottomMargin = 10;
                    loadingImage.setLayoutParams(llparams);

                    loadingLayout.addView(loadingImage);

                }

            }

            if (!MxpBaseProperties.loadingText.isEmpty()) {
                LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                loadingTextView = new TextView(context);
                loadingTextView.setText(MxpBaseProperties.loadingText);
                loadingTextView.setGravity(Gravity.CENTER);
                loadingTextView.setLayoutParams(llparams);
                loadingLayout.addView(loadingTextView);
            }

            // The layout becomes visible by joining the activity's root layout.
            la.getRootLayout().addView(loadingLayout);
        }

        keyListener = new View.OnKeyListener() {
            public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // A back press is consumed, returning true, unless loadingEnableKeyHandler is set;
                // every other key passes through.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (MxpBaseProperties.loadingEnableKeyHandler) {
                        return false;
                    } else {
                        return true;
                    }
                }
                return false;
            }
        };
        // When the loading flag was already active, no layout was created, so no listener is set.
        if (loadingLayout != null) {
            // The layout must be focusable in touch mode and hold focus for key events to reach
            // the listener.
            loadingLayout.setFocusableInTouchMode(true);
            loadingLayout.setOnKeyListener(keyListener);
            loadingLayout.requestFocus();
        }

    }

    private int animationInterval = 1;

}
