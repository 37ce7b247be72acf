/*
 * Extends Cordova's plugin manager to gate web-view navigation, bridge access and plugin calls
 * from JavaScript. The constructor and setCurrentAppView keep a reference to the current
 * MXPWebView engine view. shouldAllowBridgeAccess consults that view, and exec passes it to the
 * native plugin handler. exec looks up the requested service in the configuration, checks its
 * module key and "enable" property, and logs and drops calls to disabled plugins, except Logger.
 * It then asks the native plugin handler and forwards to Cordova's own exec only when the handler
 * returns true. The navigation and bridge checks ask each registered plugin in turn and use the
 * first non-null answer.
 */
package com.solvador.api;

import com.solvador.MXPApplication;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;
import com.solvador.configuration.ConfigurationProvider;
import com.solvador.configuration.Configuration2;
import com.solvador.log.MxpLogger;

import java.util.Collection;
import java.util.Locale;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;

public class PluginManager extends org.apache.cordova.PluginManager {

        /**
         * Engine view of the current web view, used for URL checks and handed to the native plugin
         * handler; setCurrentAppView replaces it only when the new view has an engine view.
         */
        private MXPWebView mxpWebview;
        /**
         * Activity from the Cordova interface, used to load the configuration and to obtain the
         * native plugin handler on every exec.
         */
        private MxpActivity ctx;

        /**
         * Both casts below throw ClassCastException unless the activity is an MxpActivity and the
         * engine view is an MXPWebView.
         */
        public PluginManager(CordovaWebView p_webView, CordovaInterface cordova,Collection<PluginEntry> pluginEntries) {
            super(p_webView, cordova,pluginEntries);
            ctx = (MxpActivity)cordova.getActivity();
            mxpWebview = (MXPWebView)p_webView.getEngine().getView();
        }

        /**
         * Always updates the base class's app field. If the new view has no engine or no engine
         * view, mxpWebview keeps the previous view, so later bridge checks and exec calls still
         * use that older view.
         */
        public void setCurrentAppView(CordovaWebView app) {
            this.app = app;
            if(app.getEngine()!= null && app.getEngine().getView()!=null)
            	mxpWebview = (MXPWebView)app.getEngine().getView();
        }

        /**
         * Delegate method - determines whether the given URL should be allowed.
         * Returns the first explicit answer of a plugin; without one, only file, about:blank,
         * http and https URLs are allowed.
         */
         @Override
         public boolean shouldAllowNavigation(String url) {
            // The first plugin in entryMap's iteration order that returns non-null decides; a
            // false answer ends the loop just as a true one does. Entries whose plugin is not yet
            // in pluginMap are skipped.
            for (PluginEntry entry : entryMap.values()) {
                CordovaPlugin plugin = pluginMap.get(entry.service);
                if (plugin != null) {
                    Boolean b = plugin.shouldAllowNavigation(url);
                    if (b != null) {
                        return b.booleanValue();
                    }
                }
            }
            return url.startsWith("file://") || url.startsWith("about:blank") || url.startsWith("http://") || url.startsWith("https://");
        }

        /**
         * Delegate method - determines whether the given URL should be allowed to access the bridge.
         * File URLs are always allowed and URLs the web view rejects never are; otherwise the first
         * explicit answer of a plugin decides, and without one access is allowed.
         */
         @Override
         public boolean shouldAllowBridgeAccess(String url) {
            // File URLs return before both the web view check and the plugin loop, so neither can
            // refuse them.
            if (url.startsWith("file://")) {
                return true;
            }
            // The web view check runs before the plugins, so no plugin answer can overturn its
            // refusal.
            if(!mxpWebview.isAllowedUrl(url))
            	return false;
            
            // Stays null when no plugin gives an explicit answer.
            Boolean allow = null;
            for (PluginEntry entry : entryMap.values()) {
                CordovaPlugin plugin = pluginMap.get(entry.service);
                if (plugin != null) {
                    allow = plugin.shouldAllowBridgeAccess(url);
                    if (allow != null) {
                        break;
                    }
                }
            }

            // No plugin answered, so access defaults to allowed once the web view has accepted the
            // URL.
            if (allow == null) {
                return true;
            }
            return allow;
        }

        /**
         * Checks that the requested plugin is enabled in the configuration (the Logger plugin
         * always runs), then passes the request to the native plugin handler and, if it agrees,
         * to Cordova.
         *
         * @param service           The name of the service to use
         * @param action            Action to be run in the service
         * @param callbackId        The callback id used when calling back into JavaScript
         * @param rawArgs           The arguments came from javascript callback
         */
         @Override
         public void exec(String service, String action, String callbackId, String rawArgs) {
             boolean allowPlugin;
             String enable;
             String errormsg;
             
             // Configuration is fetched anew on each call, so changes it picks up apply to the
             // next bridge call.
             Configuration2 configuration = ConfigurationProvider.getInstance(ctx);
             // Each branch matches the incoming service against the enum constant's name() but
             // reads the configuration under getPluginName(). allowPlugin records whether that
             // module key exists, and enable holds its "enable" property.
             if (service.equals(MXPWrapperUtil.pluginAction.BAppComm.name()))
             {
                 allowPlugin = configuration.hasModuleKey(MXPWrapperUtil.pluginAction.BAppComm.getPluginName());
                 // Trimming and lowercasing let values such as " TRUE " match the "true" test
                 // below.
                 enable = configuration.getModuleProperty(MXPWrapperUtil.pluginAction.BAppComm.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
                 errormsg = MXPWrapperUtil.pluginAction.BAppComm.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
             }
             else if (service.equals(MXPWrapperUtil.pluginAction.BBarcode.name()))
             {
                 allowPlugin = configuration.hasModuleKey(MXPWrapperUtil.pluginAction.BBarcode.getPluginName());
                 enable = configuration.getModuleProperty(MXPWrapperUtil.pluginAction.BBarcode.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
                 errormsg = MXPWrapperUtil.pluginAction.BBarcode.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
             }
             else if (service.equals(MXPWrapperUtil.pluginAction.Camera.name()))
             {
                 allowPlugin = configuration.hasModuleKey(MXPWrapperUtil.pluginAction.Camera.getPluginName());
                 enable = configuration.getModuleProperty(MXPWrapperUtil.pluginAction.Camera.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
                 errormsg = MXPWrapperUtil.pluginAction.Camera.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
             }
             else if (service.equals(MXPWrapperUtil.pluginAction.Capture.name()))
             {
                 allowPlugin = configuration.hasModuleKey(MXPWrapperUtil.pluginAction.Capture.getPluginName());
                 enable = configuration.getModuleProperty(MXPWrapperUtil.pluginAction.Capture.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
                 errormsg = MXPWrapperUtil.pluginAction.Capture.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
             }
             else if (service.equals(MXPWrapperUtil.pluginAction.Contacts.name()))
             {
                 allowPlugin = configuration.hasModuleKey(MXPWrapperUtil.pluginAction.Contacts.getPluginName());
                 enable = configuration.getModuleProperty(MXPWrapperUtil.pluginAction.Contacts.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
                 errormsg = MXPWrapperUtil.pluginAction.Contacts.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
             }
             else if (service.equals(MXPWrapperUtil.pluginAction.Geolocation.name()))
             {
                 allowPlugin = configuration.hasModuleKey(MXPWrapperUtil.pluginAction.Geolocation.getPluginName());
                 enable = configuration.getModuleProperty(MXPWrapperUtil.pluginAction.Geolocation.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
                 errormsg = MXPWrapperUtil.pluginAction.Geolocation.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
             }
             else if (service.equals(MXPWrapperUtil.pluginAction.BLbs.name()))
             {
                 allowPlugin = configuration.hasModuleKey(MXPWrapperUtil.pluginAction.BLbs.getPluginName());
                 enable = configuration.getModuleProperty(MXPWrapperUtil.pluginAction.BLbs.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
                 errormsg = MXPWrapperUtil.pluginAction.BLbs.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
             }
             else if (service.equals(MXPWrapperUtil.pluginAction.Logger.name()))
             {
                 allowPlugin = configuration.hasModuleKey(MXPWrapperUtil.pluginAction.Logger.getPluginName());
                 enable = configuration.getModuleProperty(MXPWrapperUtil.pluginAction.Logger.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
                 errormsg = MXPWrapperUtil.pluginAction.Logger.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
             }
             else if (service.equals(MXPWrapperUtil.pluginAction.Crypto.name()))
             {
                 allowPlugin = configuration.hasModuleKey(MXPWrapperUtil.pluginAction.Crypto.getPluginName());
                 enable = configuration.getModuleProperty(MXPWrapperUtil.pluginAction.Crypto.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
                 errormsg = MXPWrapperUtil.pluginAction.Crypto.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
             }
             else if (service.equals(MXPWrapperUtil.pluginAction.BLocalNotification.name()))
             {
                 allowPlugin = configuration.hasModuleKey(MXPWrapperUtil.pluginAction.BLocalNotification.getPluginName());
                 enable = configuration.getModuleProperty(MXPWrapperUtil.pluginAction.BLocalNotification.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
                 errormsg = MXPWrapperUtil.pluginAction.BLocalNotification.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
             }
             else if (service.equals(MXPWrapperUtil.pluginAction.LockPlugin.name()))
             {
                 allowPlugin =configuration.hasModuleKey(MXPWrapperUtil.pluginAction.LockPlugin.getPluginName());
                 enable =configuration.getModuleProperty(MXPWrapperUtil.pluginAction.LockPlugin.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
                 errormsg = MXPWrapperUtil.pluginAction.LockPlugin.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
             }
             else if (service.equals(MXPWrapperUtil.pluginAction.SignaturePlugin.name()))
             {
                 allowPlugin = configuration.hasModuleKey(MXPWrapperUtil.pluginAction.SignaturePlugin.getPluginName());
                 enable = configuration.getModuleProperty(MXPWrapperUtil.pluginAction.SignaturePlugin.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
                 errormsg = MXPWrapperUtil.pluginAction.SignaturePlugin.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
             }
             else if (service.equals(MXPWrapperUtil.pluginAction.Media.name()))
             {
                 allowPlugin = configuration.hasModuleKey(MXPWrapperUtil.pluginAction.Media.getPluginName());
                 enable = configuration.getModuleProperty(MXPWrapperUtil.pluginAction.Media.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
                 errormsg = MXPWrapperUtil.pluginAction.Media.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
             }
             else if (service.equals(MXPWrapperUtil.pluginAction.Notification.name()))
             {
                 allowPlugin = configuration.hasModuleKey(MXPWrapperUtil.pluginAction.Notification.getPluginName());
                 enable = configuration.getModuleProperty(MXPWrapperUtil.pluginAction.Notification.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
                 errormsg = MXPWrapperUtil.pluginAction.Notification.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
             }
             else if (service.equals(MXPWrapperUtil.pluginAction.Bnfc.name()))
             {
                 allowPlugin = configuration.hasModuleKey(MXPWrapperUtil.pluginAction.Bnfc.getPluginName());
                 enable =configuration.getModuleProperty(MXPWrapperUtil.pluginAction.Bnfc.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
                 errormsg = MXPWrapperUtil.pluginAction.Bnfc.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
             }
             else if (service.equals(MXPWrapperUtil.pluginAction.Push.name()))
             {
                 allowPlugin = configuration.hasModuleKey(MXPWrapperUtil.pluginAction.Push.getPluginName());
                 enable = configuration.getModuleProperty(MXPWrapperUtil.pluginAction.Push.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
                 // Push stays disabled unless explicitly enabled
                 if ("".equals(enable)) enable = "false";
                 errormsg = MXPWrapperUtil.pluginAction.Push.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
             }
             else
             {
                 // Services not listed here are always allowed: an empty enable passes both checks
                 // below, and errormsg is never logged.
                 allowPlugin = true;
                 enable = "";
                 errormsg = "";
             }

             // Worked cases: a missing module key logs and returns; an empty enable passes (Push
             // turned it into "false" above); "true" passes; any other value, such as "yes" or
             // "1", logs and returns.
             if (!allowPlugin)
             {
            	 MxpLogger.getInstance().debug(errormsg);
                 // Logger is the one service that still runs when disabled; the message is logged
                 // and execution falls through to the handler.
                 if(!service.equals("Logger")) return;
             }
             else if (!"".equals(enable) && !"true".equals(enable))
             {
            	 MxpLogger.getInstance().debug(errormsg);
            	 // Same Logger exemption as above, here for a module that exists but has enable
            	 // set to something other than "true" or empty.
            	 if(!service.equals("Logger")) return;
             }

			// Records the call, with the current time in milliseconds, before the native handler
			// runs.
			MxpLogger.profile("2", "Native", "Native Engine", String.valueOf(System.currentTimeMillis()), callbackId, service, action, rawArgs);
			// The native plugin handler sees every call that passed the checks. Only a true return
			// forwards it to Cordova's exec; on false, no Cordova plugin receives this call from
			// here.
			if(MXPApplication.getNativePluginHandler(this.ctx).onBridgeExecute((MXPBaseActivity) this.ctx, this.mxpWebview, service, action, callbackId, rawArgs)){
				super.exec(service, action, callbackId, rawArgs);
			}
         }
}
