/*
 * Turns a share intent (ACTION_SEND or ACTION_SEND_MULTIPLE) into a new Intent whose extras are
 * all strings, and installs it as the activity's intent. This happens both at creation and when
 * the activity gets a new intent. EXTRA_STREAM URIs become a JSON array string, and every other
 * extra becomes its toString value. onAppCreate and onAppIntent return true, and every other
 * callback does nothing and returns false.
 */
package com.solvador.nativeapi.app;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import com.solvador.command.MXPBaseActivity;
import com.solvador.log.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class MXPAppHandleIntent implements MXPAppContextPluginIF { 

	/**
	 * Tag for every log line written by this class.
	 */
	private final String PROJECT_NAME = "MXPAppHandleIntent";
	
	@Override
	public boolean onAppCreate( MXPBaseActivity activity, Bundle savedInstanceState) {
		LogUtil.log( PROJECT_NAME, "onAppCreate() : ");
		// getTargetIntent returns null for anything that is not a share intent, and the activity
		// then keeps its launch intent.
		Intent target = getTargetIntent( activity.getIntent());
		if ( target != null ) {
			activity.setIntent(target);
		}
		return true;
	}
	
	// Converts a SEND / SEND_MULTIPLE intent into one whose extras are strings;
	// stream URIs are stored as a JSON array.
	private Intent getTargetIntent(Intent data) {
		if ( data == null ) { return null;}
		
		// An intent that already has a data URI is left alone, so an intent this class produced,
		// which always has data set below, is never converted again.
		if ( data.getData() != null ) { return null;}

		Intent target = null;
		String action = data.getAction();
		if ( action == null ) { return null;}
		if ( action.equals(Intent.ACTION_SEND_MULTIPLE) || action.equals(Intent.ACTION_SEND) ) {
			target = new Intent();
			// Fixed data URI; the new intent carries this and the converted extras but no action.
			target.setData(Uri.parse("MXP_TEST"));
			Bundle extras = data.getExtras();
			if ( extras != null ) {
				Set<String> sets = extras.keySet();
				Iterator<String> iter = sets.iterator();
				// This first pass only logs each extra with its class and changes nothing.
				while( iter.hasNext() ) {
					String s = iter.next();
					Object o = extras.get(s);
					LogUtil.log( PROJECT_NAME, "getTargetIntent() :  TEST=" + s + ", value=" + o + ", class ="+ ( o != null ? o.getClass().getName() : null));
				}
			}
			LogUtil.log( PROJECT_NAME, "getTargetIntent() :  action=" + action);
			if ( action.equals(Intent.ACTION_SEND) ) {
				if ( extras != null ) {
					Set<String> sets = extras.keySet();
					Iterator<String> iter = sets.iterator();
					while( iter.hasNext() ) {
						String s = iter.next();
						// A single stream Uri becomes a one-element JSON array string; if that Uri
						// is null, the key is not copied at all.
						if ( s.equals(Intent.EXTRA_STREAM) ) {
							Uri exturi = (Uri)data.getParcelableExtra(Intent.EXTRA_STREAM);
							if ( exturi != null ) {
								JSONArray array = new JSONArray();
								array.put(exturi.toString());
								target.putExtra( s, array.toString());
							}
						}else {
							Object ex = extras.get(s);
							// Other extras are stored as strings; for example, Integer 5 becomes
							// "5", and a null value stays null under the same key.
							target.putExtra( s, ex != null ? ex.toString() : null);
						}
					}
				}
			}else if( action.equals(Intent.ACTION_SEND_MULTIPLE) ){
				if ( extras != null ) {
					Set<String> sets = extras.keySet();
					Iterator<String> iter = sets.iterator();
					while( iter.hasNext() ) {
						String s = iter.next();
						Object ex = extras.get(s);
						// The stream is converted only when its value is a List; two URIs a and b
						// give a two-element array. A non-List stream falls to the else branch and
						// is stored as its toString.
						if ( ex instanceof List && s.equals(Intent.EXTRA_STREAM) ) {
							ArrayList<Uri> extra_list = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
							if ( extra_list != null ) {
								JSONArray array = new JSONArray();
								for ( Uri uri: extra_list) {
									array.put(uri.toString());
									LogUtil.log( PROJECT_NAME, "getTargetIntent() :  data.toString()=" + uri.toString());
								}
								target.putExtra( s, array.toString());
							}
						}else {
							target.putExtra( s, ex != null ? ex.toString() : null);
						}
					}
				}
			}
		}
		// Null for any other action; for a share intent this is a new Intent even when there were
		// no extras.
		return target;
	}
	
	@Override
	public boolean onAppForeground( MXPBaseActivity activity) {
		LogUtil.log(PROJECT_NAME, "onAppForeground()");
		return false;
	}

	@Override
	public boolean onAppIntent( MXPBaseActivity activity, Intent data) {
		LogUtil.log(PROJECT_NAME, "onAppIntent() : ");
		Intent target = getTargetIntent( data);
		if ( target != null ) {
			// setIntent makes later getIntent calls on the activity return the converted intent
			// instead of the new one.
			activity.setIntent( target);
		}
		return true;
	}
	
	@Override
	public boolean onAppDestroy(MXPBaseActivity activity) {
		return false;
	}

	@Override
	public boolean onAppBackground(MXPBaseActivity activity) {
		return false;
	}

	@Override
	public boolean onActivityResult(MXPBaseActivity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public boolean onAppOrientationChange( MXPBaseActivity activity, Configuration newConfig) {
		return false;
	}

	@Override
	public boolean onApplicationCreate(Application application) {
		return false;
	}

	@Override
	public boolean onConfigurationChange( Application application, Configuration newConfig) {
		return false;
	}

	@Override
	public boolean onMemoryLow( Application application) {
		return false;
	}
}
