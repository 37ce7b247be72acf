/*
 * Turns a set of requested orientation names into one Android screen orientation request for an
 * MxpActivity. Callers add names with addOrientation, which sets per-direction flags and derives
 * combined ones, then call applyOrientation. That method picks the broadest matching constant,
 * clears all flags and records the resulting request in the shared static defaultOrientation.
 * Constants that a platform may lack are looked up by name through reflection, and a simpler
 * constant is used when the lookup fails. getOrientationName reports the current shape from the
 * display size, not from the flags.
 */
package com.solvador.command.orientation;

import android.content.pm.ActivityInfo;
import android.view.Display;

import com.solvador.api.MxpActivity;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class OrientationController
{
    /**
     * Public and static, so every controller shares it; it starts as sensor and is overwritten by
     * applyOrientation, setOrientation, useSensorOrientation and setUnspecifiedOrientation.
     */
    public static int defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

    private String name;

    // User interface
    private MxpActivity activity;

    // Orientations
    private boolean fullSensor = false;
    /**
     * These derived flags, like fullSensor above, are recomputed from the four direction flags on
     * every addOrientation call and are never set on their own.
     */
    private boolean landscapeAndPortraitUp = false;
    private boolean bothLandscapes = false;
    private boolean bothPortraits = false;
    private boolean leftLandscape = false;
    private boolean rightLandscape = false;
    private boolean portraitUp = false;
    private boolean portraitDown = false;


    //-----------------------------------------------------------------------------
    // Initialization
    //-----------------------------------------------------------------------------

    public OrientationController(MxpActivity activity) {
        this.activity = activity;
    }


    //-----------------------------------------------------------------------------
    // Helpers
    //-----------------------------------------------------------------------------

    public static synchronized void setDefaultOrientation(int orientation) {
        defaultOrientation = orientation;
    }

    /**
     * Unknown names are ignored, and "left" and "right" are accepted as short forms; flags
     * accumulate across calls until applyOrientation clears them.
     */
    public final void addOrientation(String orientation) {
        // Sort out what was requested
        if (orientation.equals("landscapeleft") || orientation.equals("left")) {
            leftLandscape = true;
        } else if (orientation.equals("landscaperight") || orientation.equals("right")) {
            rightLandscape = true;
        } else if (orientation.equals("portraitup")) {
            portraitUp = true;
        } else if (orientation.equals("portraitdown")) {
            portraitDown = true;
        }

        // Add in the auto/sensor orientations if they're needed
        bothLandscapes = leftLandscape & rightLandscape;
        bothPortraits = portraitUp & portraitDown;
        landscapeAndPortraitUp = bothLandscapes & portraitUp;
        fullSensor = bothLandscapes & bothPortraits;
    }

    /**
     * Takes a raw ActivityInfo constant and stores that same value as the default, without reading
     * it back from the activity.
     */
    public final void setOrientation(int orientationConstant) {
        activity.setRequestedOrientation(orientationConstant);
        setDefaultOrientation(orientationConstant);
    }

    public final void applyOrientation() {
        // Checked from broadest to narrowest, so a wider combination wins; left, right and
        // portraitup match landscapeAndPortraitUp before bothLandscapes.
        if (fullSensor) {
            // -1 means no such constant was found, so plain sensor is used instead.
            int orientationConstant = findOrientationConstant("SCREEN_ORIENTATION_FULL_SENSOR");
            if (orientationConstant != -1) {
                activity.setRequestedOrientation(orientationConstant);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        } else if (landscapeAndPortraitUp) {
            // useSensorOrientation also updates the default, which is set again at the end of this
            // method.
            useSensorOrientation();
        } else if (bothLandscapes) {
            int orientationConstant = findOrientationConstant("SCREEN_ORIENTATION_SENSOR_LANDSCAPE");
            if (orientationConstant != -1) {
                activity.setRequestedOrientation(orientationConstant);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else if (bothPortraits) {
            int orientationConstant = findOrientationConstant("SCREEN_ORIENTATION_SENSOR_PORTRAIT");
            if (orientationConstant != -1) {
                activity.setRequestedOrientation(orientationConstant);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else if (leftLandscape) {
            // landscapeleft maps to the reverse landscape constant, with plain landscape as the
            // fallback when that constant is absent.
            int orientationConstant = findOrientationConstant("SCREEN_ORIENTATION_REVERSE_LANDSCAPE");
            if (orientationConstant != -1) {
                activity.setRequestedOrientation(orientationConstant);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else if (rightLandscape) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (portraitUp) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (portraitDown) {
            int orientationConstant = findOrientationConstant("SCREEN_ORIENTATION_REVERSE_PORTRAIT");
            if (orientationConstant != -1) {
                activity.setRequestedOrientation(orientationConstant);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Clearing every flag makes each apply start from an empty set, so the next fixed request
        // does not inherit earlier names.
        fullSensor = false;
        landscapeAndPortraitUp = false;
        bothLandscapes = false;
        bothPortraits = false;
        leftLandscape = false;
        rightLandscape = false;
        portraitUp = false;
        portraitDown = false;

        // Read back from the activity, so when no flag was set the current request is recorded
        // unchanged.
        setDefaultOrientation(activity.getRequestedOrientation());
    }


    //-----------------------------------------------------------------------------
    // Orientations
    //-----------------------------------------------------------------------------

    // Looks up an ActivityInfo constant by name; -1 when it does not exist
    private static int findOrientationConstant(String name) {
        // Only static final fields are compared by name; a reflective failure is reported and
        // logged and the scan goes on, ending in -1 if no value was returned.
        Field[] fields = ActivityInfo.class.getDeclaredFields();
        for (Field field : fields) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
                if (field.getName().equals(name)) {
                    try {
                        return (Integer) field.get(null);
                    } catch (IllegalArgumentException e) {
                    	MXPReportHandler.getInstance().reportThrowable(e);
                    	LogUtil.log("MOrientation", e);
                    } catch (IllegalAccessException e) {
                    	MXPReportHandler.getInstance().reportThrowable(e);
                    	LogUtil.log("MOrientation", e);
                    }
                }
            }
        }

        return -1;
    }

    private void useSensorOrientation() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setDefaultOrientation(activity.getRequestedOrientation());
    }

    /**
     * Hands the choice to the system and records the resulting request as the default.
     */
    public final void setUnspecifiedOrientation() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        setDefaultOrientation(activity.getRequestedOrientation());
    }

    /**
     * Compares display width and height: 1080 by 1920 gives "portrait", and equal sides give
     * "square"; the requested orientation flags play no part.
     */
    public final String getOrientationName() {
        String orientationName = null;

		Display display = this.activity.getWindowManager().getDefaultDisplay();
		int rotation = display.getOrientation();
		int orientation = this.activity.getResources().getConfiguration().orientation;


        if (display.getWidth()==display.getHeight()) {
        	LogUtil.log("MOrientation", "orientation = 3  : ORIENTATION_SQUARE");
        	orientationName="square";
        } else if (display.getWidth() < display.getHeight()) {
        	LogUtil.log("MOrientation", "orientation = 1  : ORIENTATION_PORTRAIT");
        	orientationName="portrait";
        } else {
        	LogUtil.log("MOrientation", "orientation = 2  : ORIENTATION_LANDSCAPE");
        	orientationName="landscape";
        }

        return orientationName;
    }
}
