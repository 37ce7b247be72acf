package com.solvador.plugins;

/**
 * The served network-information plugin under the name the app's NetworkManager extends.
 */
public class NetworkManager extends org.apache.cordova.networkinformation.NetworkManager {
}
