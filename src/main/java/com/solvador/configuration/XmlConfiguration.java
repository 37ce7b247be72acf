/*
 * Reads hybridapp.xml once, in the constructor, through the crypto package's XmlConfiguration
 * loader, and turns its engine, plugins, securities and project sections into nested HashMaps
 * keyed by tag names and by each entry's name or id child. parseElementProperties is the shared
 * step: parseElementTree builds the raw map, findAndroidPlatform overlays an android platform
 * block, and configuration children fill keys the entry lacks. The plugin map is then grouped by
 * event and sorted by priority into eventMap. The fields are set only in the constructor; the
 * getters read them and never rebuild them.
 */
package com.solvador.configuration;

import android.content.Context;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlConfiguration implements Configuration2 {

	private Context context;
	private String configName;
	/**
	 * Created by the constructor before any load method runs, since each one queries it with paths
	 * such as mxp/engine.
	 */
	private com.solvador.command.crypto.XmlConfiguration xmlLoader;

	private HashMap<String, Object> engineConfig;
	private HashMap<String, Object> pluginConfig;
	private HashMap<String, Object> securityConfig;
	private HashMap<String, Object> projectConfig;

	private HashMap<String, ArrayList<HashMap<String, Object>>> eventMap;
	/**
	 * Holds what the loader's hasValueFlag returns for hybridapp.xml; when false, each load method
	 * logs and returns null, leaving its section null.
	 */
	private boolean loaded;

	@Override
	public HashMap<String, Object> getEngineConfig() {
		return this.engineConfig;
	}

	@Override
	public HashMap<String, Object> getPluginConfig() {
		return this.pluginConfig;
	}

	@Override
	public HashMap<String, Object> getSecurityConfig() {
		return this.securityConfig;
	}

	@Override
	public HashMap<String, ArrayList<HashMap<String, Object>>> getEventMap() {
		return this.eventMap;
	}

	@Override
	public ArrayList<HashMap<String, Object>> getEventHandlers(final String event) {
		// Gives null for an event no enabled plugin declared. The list returned is the one held in
		// eventMap, so changes to it affect later lookups.
		return this.eventMap.containsKey(event) ? this.eventMap.get(event) : null;
	}

	@Override
	public ArrayList<String> getClassNames(final String event) {
		final ArrayList handlers = this.getEventHandlers(event);
		final ArrayList<String> classList = new ArrayList<String>();
		// Null rather than an empty list, so callers can tell an unknown event from one whose
		// handlers have no class entry, which yields an empty list.
		if (handlers == null) {
			return null;
		}
		for (int size = handlers.size(), i = 0; i < size; ++i) {
			final HashMap<String, Object> handler = (HashMap<String, Object>) handlers.get(i);
			if (handler.containsKey("class")) {
				// Whitespace around the class text, such as indentation and newlines inside the
				// element, is trimmed away.
				classList.add(((String) handler.get("class")).trim());
			}
		}
		return classList;
	}

	@Override
	public String getEngineProperty(final String type, final String key) {
		// Stays the empty string when the engine section, the type or the key is missing; a stored
		// value is expected to be text.
		String valueString = "";
		if (this.engineConfig == null) {
			return valueString;
		}
		if (this.engineConfig.containsKey(type)) {
			final HashMap<String, Object> properties = (HashMap<String, Object>) this.engineConfig.get(type);
			if (properties.containsKey(key)) {
				valueString = (String) properties.get(key);
			}
		}
		return valueString;
	}

	@Override
	public boolean hasEngineKey(final String type) {
		return this.engineConfig != null && this.engineConfig.containsKey(type);
	}

	/**
	 * Checks the logger, listener and hybrid groups. A group missing from the plugin section is skipped.
	 */
	@Override
	public boolean hasModuleKey(final String key) {
		if (this.pluginConfig == null) {
			return false;
		}
		final HashMap<String, Object> loggers = (HashMap<String, Object>) this.pluginConfig
				.get("logger");
		final HashMap<String, Object> listeners = (HashMap<String, Object>) this.pluginConfig
				.get("listener");
		final HashMap<String, Object> hybrids = (HashMap<String, Object>) this.pluginConfig
				.get("hybrid");
		return (loggers != null && loggers.containsKey(key)) || (listeners != null && listeners.containsKey(key))
				|| (hybrids != null && hybrids.containsKey(key));
	}

	@Override
	public String getModuleProperty(final String module, final String key) {
		String valueString = "";
		if (this.pluginConfig == null) {
			return valueString;
		}
		final HashMap<String, Object> loggers = (HashMap<String, Object>) this.pluginConfig
				.get("logger");
		final HashMap<String, Object> listeners = (HashMap<String, Object>) this.pluginConfig
				.get("listener");
		final HashMap<String, Object> hybrids = (HashMap<String, Object>) this.pluginConfig
				.get("hybrid");
		// Groups are checked logger, listener, hybrid, and each match overwrites value, so a
		// module in several groups yields the hybrid value, else the listener value. A matched
		// entry lacking the key sets value to null, which ends as the empty string.
		Object value = "";
		if (loggers != null && loggers.containsKey(module)) {
			final HashMap<String, Object> handler = (HashMap<String, Object>) loggers.get(module);
			value = handler.get(key);
		}
		if (listeners != null && listeners.containsKey(module)) {
			final HashMap<String, Object> handler2 = (HashMap<String, Object>) listeners.get(module);
			value = handler2.get(key);
		}
		if (hybrids != null && hybrids.containsKey(module)) {
			final HashMap<String, Object> handler2 = (HashMap<String, Object>) hybrids.get(module);
			value = handler2.get(key);
		}
		// A nested element comes back as the map's toString, e.g. {host=a, port=1}, with entry
		// order following HashMap iteration.
		if (value instanceof HashMap) {
			final HashMap<String, Object> valueMap = (HashMap<String, Object>) value;
			valueString = valueMap.toString();
		} else if (value instanceof String) {
			valueString = (String) value;
		}
		return valueString;
	}

	@Override
	public String getSecurityProperty(final String type, final String key) {
		// Same lookup as getEngineProperty over the securities map, whose only top-level key built
		// by parseSecurities is devicePolicies.
		String valueString = "";
		if (this.securityConfig == null) {
			return valueString;
		}
		if (this.securityConfig.containsKey(type)) {
			final HashMap<String, Object> properties = (HashMap<String, Object>) this.securityConfig.get(type);
			if (properties.containsKey(key)) {
				valueString = (String) properties.get(key);
			}
		}
		return valueString;
	}

	@Override
	public String getProjectProperty(final String key) {
		// Project values are flat, so one key lookup suffices; a missing section or key gives the
		// empty string.
		String valueString = "";
		if (this.projectConfig == null) {
			return valueString;
		}
		if (this.projectConfig.containsKey(key)) {
			valueString = (String) this.projectConfig.get(key);
		}
		return valueString;
	}

	/**
	 * Returns null, not an empty map, when the file did not load or has no mxp/engine element;
	 * getEngineProperty and hasEngineKey both check for that.
	 */
	private HashMap<String, Object> loadEngineConfig() {
		HashMap<String, Object> engineConfig = null;
		if (this.loaded) {
			final Element engineElem = this.xmlLoader.getElement("mxp/engine");
			if (engineElem != null) {
				engineConfig = this.parseEngine(engineElem);
			}
		} else {
			LogUtil.log("MXPConfigurationBuilderNew", "fail to load xml file : hybridapp.xml");
		}
		return engineConfig;
	}

	/**
	 * A null result still yields an empty eventMap, because groupByEvent returns an empty map for
	 * null input.
	 */
	private HashMap<String, Object> loadPluginConfig() {
		HashMap<String, Object> pluginConfig = null;
		if (this.loaded) {
			final Element pluginElem = this.xmlLoader.getElement("mxp/plugins");
			if (pluginElem != null) {
				pluginConfig = this.parsePlugins(pluginElem);
			}
		} else {
			LogUtil.log("MXPConfigurationBuilderNew", "fail to load xml file : hybridapp.xml");
		}
		return pluginConfig;
	}

	private HashMap<String, Object> loadProjectConfig() {
		HashMap<String, Object> projectConfig = null;
		if (this.loaded) {
			final Element projectElem = this.xmlLoader.getElement("mxp/project");
			if (projectElem != null) {
				projectConfig = this.parseProject(projectElem);
			}
		} else {
			LogUtil.log("MXPConfigurationBuilderNew", "fail to load xml file : hybridapp.xml");
		}
		return projectConfig;
	}

	private HashMap<String, Object> loadSecurityConfig() {
		HashMap<String, Object> securityConfig = null;
		if (this.loaded) {
			final Element securitiyElem = this.xmlLoader.getElement("mxp/securities");
			if (securitiyElem != null) {
				securityConfig = this.parseSecurities(securitiyElem);
			}
		} else {
			LogUtil.log("MXPConfigurationBuilderNew", "fail to load xml file : hybridapp.xml");
		}
		return securityConfig;
	}

	/**
	 * Groups enabled plugins by their "event" value. Logger entries always go under "log", even
	 * when they have no event. Each group is then sorted by priority. A null argument, as from a
	 * missing plugins section, gives an empty map.
	 */
	@Override
	public HashMap<String, ArrayList<HashMap<String, Object>>> groupByEvent(final HashMap<String, Object> plugins) {
		final HashMap<String, ArrayList<HashMap<String, Object>>> eventRet = new HashMap<String, ArrayList<HashMap<String, Object>>>();
		if (plugins == null) {
			return eventRet;
		}
		for (final String type : plugins.keySet()) {
			final HashMap<String, Object> plugin = (HashMap<String, Object>) plugins.get(type);
			for (final String key : plugin.keySet()) {
				final HashMap<String, Object> map = (HashMap<String, Object>) plugin.get(key);
				// Non-logger entries without an event attribute are left out of eventMap, though
				// they stay in pluginConfig.
				if (!map.containsKey("event") && !"logger".equals(type)) {
					continue;
				}

				// enabled unless an "enable" entry says otherwise; a nested "enable" element disables
				boolean isEnable = true;
				if (map.containsKey("enable")) {
					if (map.get("enable") instanceof HashMap) {
						isEnable = false;
					} else {
						// Boolean.parseBoolean accepts only "true" in any case, so values such as
						// "yes" or "1" disable the entry.
						isEnable = Boolean.parseBoolean((String) map.get("enable"));
					}
				}
				if (!isEnable) {
					continue;
				}
				String eventValue = null;
				if ("logger".equals(type)) {
					eventValue = "log";
				} else {
					eventValue = (String) map.get("event");
				}
				if (eventRet.containsKey(eventValue)) {
					final ArrayList<HashMap<String, Object>> eventList = eventRet.get(eventValue);
					// The same map object as in pluginConfig is stored, so eventMap and
					// pluginConfig share entry maps.
					eventList.add(map);
					eventRet.put(eventValue, eventList);
				} else {
					final ArrayList<HashMap<String, Object>> eventList2 = new ArrayList<HashMap<String, Object>>();
					eventList2.add(map);
					eventRet.put(eventValue, eventList2);
				}
			}
		}
		return this.sortEventHandlers(eventRet);
	}

	private HashMap<String, ArrayList<HashMap<String, Object>>> sortEventHandlers(
			final HashMap<String, ArrayList<HashMap<String, Object>>> handlers) {
		// Priorities compare as strings, not numbers: "10" sorts before "9". An entry with no
		// priority gets twelve nines, which sorts no earlier than any all-digit priority of up to
		// twelve digits.
		final Comparator<HashMap<String, Object>> comparator = new Comparator<HashMap<String, Object>>() {
			@Override
			public int compare(final HashMap<String, Object> o1, final HashMap<String, Object> o2) {
				final String priority1 = o1.containsKey("priority")
						? ((String) o1.get("priority")) : "999999999999";
				final String priority2 = o2.containsKey("priority")
						? ((String) o2.get("priority")) : "999999999999";
				return priority1.compareTo(priority2);
			}
		};
		for (final String key : handlers.keySet()) {
			final ArrayList<HashMap<String, Object>> handlerList = handlers.get(key);
			// Collections.sort is stable, so entries with equal priority keep their grouping
			// order, which follows HashMap iteration.
			Collections.sort(handlerList, comparator);
			handlers.put(key, handlerList);
		}
		return handlers;
	}

	@Override
	public HashMap<String, Object> nodeListToMap(final NodeList nodes) {
		// Each kept node maps its name to its whole text content, so an element nested under
		// configuration becomes one flattened string and a repeated name keeps the last value. On
		// an exception the report is sent and the map built so far is returned.
		final HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			final int nodeCount = nodes.getLength();
			for (int i = 0; i < nodeCount; ++i) {
				final Node node = nodes.item(i);
				// skip text and comment nodes
				if (node.getNodeType() == 3 || node.getNodeType() == 8) {
					continue;
				}
				map.put(node.getNodeName(), node.getTextContent());
			}
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportThrowable(e);
		}

		return map;
	}

	public XmlConfiguration(final Context context) {
		this.engineConfig = null;
		this.pluginConfig = null;
		this.securityConfig = null;
		this.projectConfig = null;
		this.eventMap = null;
		this.xmlLoader = null;
		this.loaded = false;
		// The loader is assigned inside this expression and must exist before the four load calls
		// below; groupByEvent runs last because it reads pluginConfig.
		this.loaded = (this.xmlLoader = new com.solvador.command.crypto.XmlConfiguration(context))
				.hasValueFlag("", Configuration2.XML_FILE_NAME, true);
		this.engineConfig = this.loadEngineConfig();
		this.pluginConfig = this.loadPluginConfig();
		this.securityConfig = this.loadSecurityConfig();
		this.projectConfig = this.loadProjectConfig();
		this.eventMap = this.groupByEvent(this.pluginConfig);
	}

	private HashMap<String, Object> parsePlugins(final Element element) {
		// Only listener, logger and hybrid children are kept, each as a map from name or id to
		// properties; a repeated group tag replaces the earlier one.
		final HashMap<String, Object> plugins = new HashMap<String, Object>();
		for (final Element child : getChildElements(element)) {
			final String childName = child.getTagName();
			if (childName.equals("listener")) {
				plugins.put(childName, this.parseEventNodes(child));
			} else if (childName.equals("logger")) {
				plugins.put(childName, this.parseEventNodes(child));
			} else {
				if (!childName.equals("hybrid")) {
					continue;
				}
				plugins.put(childName, this.parseEventNodes(child));
			}
		}
		return plugins;
	}

	private HashMap<String, Object> parseSecurities(final Element element) {
		final HashMap<String, Object> securities = new HashMap<String, Object>();
		// All devicePolicies elements share this one map, so a second one merges into the first.
		// The type attribute is stored as a sibling entry named type, and only once a child with a
		// name or id is found, e.g. {camera={...}, type=x}.
		final HashMap<String, Object> devicePolicies = new HashMap<String, Object>();
		for (final Element child : getChildElements(element)) {
			final String childName = child.getTagName();
			if (childName.equals("devicePolicies")) {
				String type = "";
				if (child.hasAttribute("type")) {
					type = child.getAttribute("type");
				}
				for (final Element securitIndex : getChildElements(child)) {
					final String id = this.getElementName(securitIndex);
					if (id != null) {
						devicePolicies.put(id, this.parseElementProperties(securitIndex));
						if (!"".equals(type)) {
							devicePolicies.put("type", type);
						}
					}
				}
				securities.put(childName, devicePolicies);
			}
		}
		return securities;
	}

	private HashMap<String, Object> parseEventNodes(final Element element) {
		// Children with no name or id child are dropped. Non-empty event and priority attributes
		// are added after the properties are built, so they replace any child element of the same
		// name.
		final HashMap<String, Object> map = new HashMap<String, Object>();
		for (final Element child : getChildElements(element)) {
			final String id = this.getElementName(child);
			String event = "";
			String priority = "";
			if (child.hasAttribute("event")) {
				event = child.getAttribute("event");
			}
			if (child.hasAttribute("priority")) {
				priority = child.getAttribute("priority");
			}
			if (id != null) {
				final HashMap<String, Object> properties = this.parseElementProperties(child);
				if (!"".equals(event)) {
					properties.put("event", event);
				}
				if (!"".equals(priority)) {
					properties.put("priority", priority);
				}
				map.put(id, properties);
			}
		}
		return map;
	}

	private HashMap<String, Object> parseEngine(final Element element) {
		// Engine entries are keyed by their name or id child; unnamed children are dropped.
		final HashMap<String, Object> engine = new HashMap<String, Object>();
		for (final Element child : getChildElements(element)) {
			final String id = this.getElementName(child);
			if (id != null) {
				engine.put(id, this.parseElementProperties(child));
			}
		}
		return engine;
	}

	private HashMap<String, Object> parseProject(final Element element) {
		// All children land in one flat map, later keys overwriting earlier ones. A leaf child
		// appId holding abc yields {appId=abc} once parseElementProperties removes the empty conf
		// entry.
		final HashMap<String, Object> projectMap = new HashMap<String, Object>();
		for (final Element child : getChildElements(element)) {
			if (child.getTagName().equals("platforms")) {
				// On reaching a platforms child the method recurses into it and stops, so siblings
				// after platforms are not read.
				projectMap.putAll(this.parseProject(child));
				break;
			}
			if (child.getTagName().equals("platform")) {
				// A platform contributes only when its name attribute is android.
				if (this.isAndroidPlatform(child)) {
					projectMap.putAll(this.parseElementProperties(child));
				}
			} else {
				projectMap.putAll(this.parseElementProperties(child));
			}
		}
		return projectMap;
	}

	@Override
	public boolean containsAndroidPlatform(Element element) {
		outer:
		while (true) {

			final NodeList nodes = element.getChildNodes();
			final int nodeLen = nodes.getLength();
			for (int i = 0; i < nodeLen; ++i) {
				final Node node = nodes.item(i);
				if (node instanceof Element) {
					final Element platform = (Element) node;
					if (platform.getNodeName().equals("platforms")) {
						element = platform;
						continue outer;
					}
					if (platform.hasAttribute("name") && platform
							.getAttribute("name").equals("android")) {
						return true;
					}
				}
			}
			break;
		}
		return false;
	}

	@Override
	public boolean isAndroidPlatform(final Element element) {
		return element.hasAttribute("name")
				&& element.getAttribute("name").equals("android");
	}

	/**
	 * Returns the text of whichever name or id child comes first in document order, or null when
	 * the element has neither.
	 */
	private String getElementName(final Element element) {
		for (final Element child : getChildElements(element)) {
			final String childName = child.getTagName();
			final String childValue = child.getTextContent();
			if (childName.equals("name")) {
				return childValue;
			}
			if (childName.equals("id")) {
				return childValue;
			}
		}
		return null;
	}

	/**
	 * Precedence: values from the android platform replace the element's own children, the
	 * platform's configuration replaces the element's configuration, and the merged configuration
	 * then fills only keys still missing.
	 */
	private HashMap<String, Object> parseElementProperties(final Element element) {
		final HashMap<String, Object> map = this.parseElementTree(element);
		HashMap<String, Object> conf = null;
		final HashMap<String, Object> platform = this.containsAndroidPlatform(element)
				? this.findAndroidPlatform(element) : null;
		// findAndroidPlatform can still return null, e.g. when the android element has no child
		// elements; then only the element's own configuration is merged.
		if (platform != null) {
			if (map.size() == 0) {
				platform.get("conf");
				return null;
			}
			final HashMap<String, Object> platformConf = (HashMap<String, Object>) platform.remove("conf");
			conf = (HashMap<String, Object>) map.remove("conf");
			if (conf != null) {
				conf.putAll(platformConf);
			}
			map.putAll(platform);
		} else {
			conf = (HashMap<String, Object>) map.remove("conf");
		}
		if (conf != null) {
			final Set<String> keys = conf.keySet();
			for (final String key : keys) {
				if (!map.containsKey(key)) {
					map.put(key, conf.get(key));
				}
			}
		}
		return map;
	}

	/**
	 * Always adds a conf entry, and nested maps keep their own; parseElementProperties removes
	 * only the top one. Platform and platforms children are skipped here and read by
	 * findAndroidPlatform. Example: an element with an id child a and a configuration child
	 * holding url x gives {id=a, conf={url=x}}.
	 */
	private HashMap<String, Object> parseElementTree(final Element element) {
		final HashMap<String, Object> map = new HashMap<String, Object>();
		final HashMap<String, Object> conf = new HashMap<String, Object>();
		final Element[] children = getChildElements(element);
		if (children.length == 0) {
			// A leaf element maps its own tag to its text.
			map.put(element.getTagName(), element.getTextContent());
		} else {
			for (final Element child : children) {
				final String childName = child.getTagName();
				if (!childName.equals("platforms")) {
					if (!childName.equals("platform")) {
						if (childName.equals("configuration")) {
							// Several configuration children merge into one conf, later keys
							// winning.
							conf.putAll(this.nodeListToMap(child.getChildNodes()));
						} else {
							if (hasChildElements(child)) {
								map.put(childName, this.parseElementTree(child));
							} else {
								map.put(childName, child.getTextContent());
							}
						}
					}
				}
			}
		}
		map.put("conf", conf);
		return map;
	}

	/**
	 * Like containsAndroidPlatform, it descends into the first platforms child and starts a fresh
	 * map there. Leaf children met before the android element are kept as tag-to-text entries, and
	 * the android element's tree is merged over them.
	 */
	private HashMap<String, Object> findAndroidPlatform(Element element) {
		outer:
		while (true) {

			final Element[] children = getChildElements(element);
			final HashMap<String, Object> platform = new HashMap<String, Object>();
			for (final Element child : children) {
				if (getChildElements(child).length == 0) {
					platform.put(child.getTagName(), child.getTextContent());
				} else {
					if (child.getTagName().equals("platforms")) {
						element = child;
						continue outer;
					}
					if (this.isAndroidPlatform(child)) {
						platform.putAll(this.parseElementTree(child));
						return platform;
					}
				}
			}
			break;
		}
		return null;
	}

	/**
	 * Keeps only element children, in document order; text, comment and other node kinds are
	 * ignored.
	 */
	private static Element[] getChildElements(final Element parent) {
		final ArrayList<Element> children = new ArrayList<Element>();
		final NodeList nodes = parent.getChildNodes();
		for (int nodeLen = nodes.getLength(), i = 0; i < nodeLen; ++i) {
			final Node node = nodes.item(i);
			if (node instanceof Element) {
				children.add((Element) node);
			}
		}
		return children.toArray(new Element[children.size()]);
	}

	private static boolean hasChildElements(final Element parent) {
		final NodeList nodes = parent.getChildNodes();
		for (int nodeLen = nodes.getLength(), i = 0; i < nodeLen; ++i) {
			if (nodes.item(i) instanceof Element) {
				return true;
			}
		}
		return false;
	}
}
