/*
 * Declares the hybrid app configuration contract: section maps for engine, plugins and security, a
 * map from event names to their handler entries, and string lookups by section and key. It also
 * exposes the helpers that build those maps from DOM elements, along with the XML and XSD file
 * names, load-state constants and a default value string.
 */
package com.solvador.configuration;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public interface Configuration2 {

	String XML_FILE_NAME = "hybridapp.xml";
	String XSD_FILE_NAME = "hybridapp.xsd";

	int LOAD_STATE_NONE = 0;
	int LOAD_STATE_XML = 1;

	String DEFAULT_VALUE = "0";

	HashMap<String, Object> getEngineConfig();

	HashMap<String, Object> getPluginConfig();

	HashMap<String, Object> getSecurityConfig();

	HashMap<String, ArrayList<HashMap<String, Object>>> getEventMap();

	ArrayList<HashMap<String, Object>> getEventHandlers(String paramString);

	ArrayList<String> getClassNames(String paramString);

	String getEngineProperty(String paramString1, String paramString2);

	String getModuleProperty(String paramString1, String paramString2);

	boolean hasEngineKey(String paramString);

	boolean hasModuleKey(String paramString);

	String getSecurityProperty(String paramString1, String paramString2);

	String getProjectProperty(String paramString);

	HashMap<String, ArrayList<HashMap<String, Object>>> groupByEvent(HashMap<String, Object> paramHashMap);

	boolean containsAndroidPlatform(Element paramElement);

	boolean isAndroidPlatform(Element paramElement);

	HashMap<String, Object> nodeListToMap(NodeList paramNodeList);
}
