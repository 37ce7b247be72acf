package com.solvador.api;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;

import java.util.List;

/**
 * The Cordova web view whose plugin manager is com.solvador.api.PluginManager, so that every
 * call of the JavaScript bridge passes the configuration gate and the native plugin handler.
 */
public class MXPCordovaWebViewImpl extends CordovaWebViewImpl {

	public MXPCordovaWebViewImpl(CordovaWebViewEngine cordovaWebViewEngine) {
		super(cordovaWebViewEngine);
	}

	/**
	 * The base class builds its plugin manager through this factory, so returning the subclass
	 * here routes every bridge call through it.
	 */
	@Override
	protected org.apache.cordova.PluginManager makePluginManager(CordovaInterface cordova, List<PluginEntry> pluginEntries) {
		return new PluginManager(this, cordova, pluginEntries);
	}
}
