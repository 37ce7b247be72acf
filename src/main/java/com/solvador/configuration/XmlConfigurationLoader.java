/*
 * Loads the main configuration file named by DEFAULT_FILE_NAME and "hybridapp.xml" through
 * XmlConfiguration, and turns the engine, plugins, securities and project sections under "mxp"
 * into nested maps whose leaves are element text. Each section is parsed from both files and
 * merged, with hybridapp.xml values replacing main-file values key by key. Android-specific
 * platform blocks and "configuration" blocks are folded into each entry while parsing. The
 * constructor does all the work, ending with an index from event name to plugin handler maps
 * ordered by priority. The public getters and lookups then only read these maps.
 */
package com.solvador.configuration;

import android.content.Context;

import com.solvador.command.crypto.XmlConfiguration;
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

/**
 * Every field the lookups read is filled in the constructor. Values inside the maps are either
 * Strings or nested HashMaps, and the lookup methods cast on that basis.
 */
public final class XmlConfigurationLoader implements Configuration2 {

    private String configDir;
    /* 配置值内容Map */
    private HashMap<String, Object> engineConfig = null;
    /**
     * Shape is group tag ("listener", "logger" or "hybrid") to entry name to that entry's parsed
     * settings.
     */
    private HashMap<String, Object> pluginConfig = null;
    /**
     * Shape is "devicePolicies" to a map of policy names to their settings, plus an optional
     * "type" string in that same map.
     */
    private HashMap<String, Object> securityConfig = null;
    /**
     * A flat map, because parseProject merges every accepted child's settings into a single level.
     */
    private HashMap<String, Object> projectConfig = null;
    /**
     * Event name to handler maps sorted by priority. It is assigned only in the constructor and is
     * not rebuilt if pluginConfig is later changed through its getter.
     */
    private HashMap<String, ArrayList<HashMap<String, Object>>> eventMap = null;

    /**
     * The main file; "hybridapp.xml" is the second file, whose values win when both files define
     * the same key.
     */
    private static String DEFAULT_FILE_NAME = "mxp-configuration.xml";
    private Context context;

    private XmlConfiguration mainConfigFile = null;
    /**
     * Holds the hasValueFlag result; when it is false, every section read from this file is
     * skipped and counts as null.
     */
    private boolean mainConfigLoaded = false;

    private XmlConfiguration hybridConfigFile = null;
    private boolean hybridConfigLoaded = false;

    /**
     * Builds every section the same way: read "mxp/<section>" from each file that loaded, parse
     * it, then merge. The steps must run in this order because eventMap is built from the finished
     * pluginConfig.
     */
    public XmlConfigurationLoader(Context context) {
        mainConfigFile = new XmlConfiguration(context);
        // The else branches below log a failure for each of the four sections, so one file that
        // fails to load produces four identical log lines.
        mainConfigLoaded = mainConfigFile.hasValueFlag("", DEFAULT_FILE_NAME, true);

        hybridConfigFile = new XmlConfiguration(context);
        hybridConfigLoaded = hybridConfigFile.hasValueFlag("", "hybridapp.xml", true);

        HashMap<String, Object> mainEngine = null;

        if (mainConfigLoaded) {
            Element ele = mainConfigFile.getElement("mxp/engine");
            if (ele != null) {
                mainEngine = parseEngine(ele);
            }
        } else {
            LogUtil.log("MXPConfigurationBuilderOLD", "fail to load xml file : " + DEFAULT_FILE_NAME);
        }

        HashMap<String, Object> hybridEngine = null;

        if (hybridConfigLoaded) {
            Element ele = hybridConfigFile.getElement("mxp/engine");
            if (ele != null) {
                hybridEngine = parseEngine(ele);
            }
        } else {
            LogUtil.log("MXPConfigurationBuilderOLD", "fail to load xml file : " + "hybridapp.xml");
        }

        // The main map is the merge source and is modified in place. The hybrid map only supplies
        // overriding values.
        engineConfig = mergeConfig(mainEngine, hybridEngine);


        HashMap<String, Object> mainPlugin = null;

        if (mainConfigLoaded) {
            Element ele = mainConfigFile.getElement("mxp/plugins");
            if (ele != null) {
                mainPlugin = parsePlugins(ele);
            }
        } else {
            LogUtil.log("MXPConfigurationBuilderOLD", "fail to load xml file : " + DEFAULT_FILE_NAME);
        }

        HashMap<String, Object> hybridPlugin = null;

        if (hybridConfigLoaded) {
            Element ele = hybridConfigFile.getElement("mxp/plugins");
            if (ele != null) {
                hybridPlugin = parsePlugins(ele);
            }
        } else {
            LogUtil.log("MXPConfigurationBuilderOLD", "fail to load xml file : " + "hybridapp.xml");
        }

        pluginConfig = mergeConfig(mainPlugin, hybridPlugin);


        HashMap<String, Object> mainSecurity = null;

        if (mainConfigLoaded) {
            Element ele = mainConfigFile.getElement("mxp/securities");
            if (ele != null) {
                mainSecurity = parseSecurities(ele);
            }
        } else {
            LogUtil.log("MXPConfigurationBuilderOLD", "fail to load xml file : " + DEFAULT_FILE_NAME);
        }

        HashMap<String, Object> hybridSecurity = null;

        if (hybridConfigLoaded) {
            Element ele = hybridConfigFile.getElement("mxp/securities");
            if (ele != null) {
                hybridSecurity = parseSecurities(ele);
            }
        } else {
            LogUtil.log("MXPConfigurationBuilderOLD", "fail to load xml file : " + "hybridapp.xml");
        }

        securityConfig = mergeConfig(mainSecurity, hybridSecurity);


        HashMap<String, Object> mainProject = null;

        if (mainConfigLoaded) {
            Element ele = mainConfigFile.getElement("mxp/project");
            if (ele != null) {
                mainProject = parseProject(ele);
            }
        } else {
            LogUtil.log("MXPConfigurationBuilderOLD", "fail to load xml file : " + DEFAULT_FILE_NAME);
        }

        HashMap<String, Object> hybridProject = null;

        if (hybridConfigLoaded) {
            Element ele = hybridConfigFile.getElement("mxp/project");
            if (ele != null) {
                hybridProject = parseProject(ele);
            }
        } else {
            LogUtil.log("MXPConfigurationBuilderOLD", "fail to load xml file : " + "hybridapp.xml");
        }

        projectConfig = mergeConfig(mainProject, hybridProject);

        // Runs after the plugin merge, so hybrid plugin entries are indexed too. With no plugin
        // sections at all, groupByEvent(null) gives an empty map, so eventMap is never null.
        eventMap = groupByEvent(pluginConfig);
    }

    //external use
    @Override
    public final HashMap<String, Object> getEngineConfig() {
        // Returns the field itself, not a copy. It is null when neither file has an engine
        // section, and changes made by a caller are seen by later lookups.
        return engineConfig;
    }

    @Override
    public final HashMap<String, Object> getPluginConfig() {
        return pluginConfig;
    }

    @Override
    public final HashMap<String, Object> getSecurityConfig() {
        return securityConfig;
    }

    @Override
    public final HashMap<String, ArrayList<HashMap<String, Object>>> getEventMap() {
        return eventMap;
    }

    @Override
    public final ArrayList<HashMap<String, Object>> getEventHandlers(String key) {

        // containsKey is checked first so that an unknown event gives null rather than an empty
        // list.
        if (eventMap.containsKey(key)) {
            return eventMap.get(key);
        } else {
            return null;
        }
    }

    @Override
    public final ArrayList<String> getClassNames(String key) {
        // Reuses the sorted handler list, so class names come out in priority order.
        ArrayList<HashMap<String, Object>> keyList = getEventHandlers(key);
        ArrayList<String> classList = new ArrayList<String>();

        // null, not an empty list, tells the caller that no handler is registered for this event.
        if (keyList == null) {
            return null;
        }

        int listLength = keyList.size();

        HashMap<String, Object> keyMap;

        for (int a = 0; a < listLength; ++a) {
            keyMap = keyList.get(a);

            // Handlers without a "class" setting are skipped, and the name is trimmed to drop
            // whitespace from the XML text.
            if (keyMap.containsKey("class")) {
                String className = ((String) keyMap.get("class")).trim();
                classList.add(className);
            }
        }

        return classList;
    }

    @Override
    public final String getEngineProperty(String keyId, String keyName) {

        // Every miss returns "" rather than null, whether the section, the id or the setting is
        // absent.
        if (engineConfig == null) {
            return "";
        }

        String value = "";

        if (engineConfig.containsKey(keyId)) {

            // Engine entries come from parseEngine and are always maps, while a setting that holds
            // nested elements is a map and would fail the String cast below.
            HashMap<String, Object> obj = (HashMap<String, Object>) engineConfig.get(keyId);

            if (obj.containsKey(keyName)) {

                value = (String) obj.get(keyName);
            }
        }
        return value;
    }

    @Override
    public final boolean hasEngineKey(String keyId) {

        if (engineConfig == null) {
            return false;
        }

        return engineConfig.containsKey(keyId);
    }

    @Override
    public final boolean hasModuleKey(String keyId) {

        if (pluginConfig == null) {
            return false;
        }

        // Module ids can sit in any of the three plugin groups, so all three are checked.
        HashMap<String, Object> logger = (HashMap<String, Object>) pluginConfig.get("logger");
        HashMap<String, Object> list = (HashMap<String, Object>) pluginConfig.get("listener");
        HashMap<String, Object> hybrid = (HashMap<String, Object>) pluginConfig.get("hybrid");

        return (logger != null && logger.containsKey(keyId)) || (list != null && list.containsKey(keyId)) || (hybrid != null && hybrid.containsKey(keyId));
    }

    @Override
    public final String getModuleProperty(String keyId, String keyName) {

        if (pluginConfig == null) {
            return "";
        }

        HashMap<String, Object> logger = (HashMap<String, Object>) pluginConfig.get("logger");
        HashMap<String, Object> list = (HashMap<String, Object>) pluginConfig.get("listener");
        HashMap<String, Object> hybrid = (HashMap<String, Object>) pluginConfig.get("hybrid");

        Object value = "";

        // Groups are checked in the order logger, listener, hybrid, and each match overwrites
        // value. If an id exists in both logger and hybrid, the hybrid entry decides, and if that
        // entry lacks keyName the result is "".
        if (logger != null && logger.containsKey(keyId)) {
            HashMap<String, Object> obj = (HashMap<String, Object>) logger.get(keyId);
            value = obj.get(keyName);
        }
        if (list != null && list.containsKey(keyId)) {
            HashMap<String, Object> obj = (HashMap<String, Object>) list.get(keyId);
            value = obj.get(keyName);
        }
        if (hybrid != null && hybrid.containsKey(keyId)) {
            HashMap<String, Object> obj = (HashMap<String, Object>) hybrid.get(keyId);
            value = obj.get(keyName);
        }

        // Nested settings come back as the map's toString form, and a missing setting (null)
        // becomes "".
        if (value instanceof HashMap) {
            return ((HashMap<String, Object>) value).toString();
        } else if (value instanceof String) {
            return (String) value;
        } else {
            return "";
        }
    }

    @Override
    public final String getSecurityProperty(String keyId, String keyName) {

        if (securityConfig == null) {
            return "";
        }

        String value = "";

        if (securityConfig.containsKey(keyId)) {

            HashMap<String, Object> obj = (HashMap<String, Object>) securityConfig.get(keyId);

            if (obj.containsKey(keyName)) {

                Object raw = obj.get(keyName);
                // A setting that holds nested elements is returned as its toString text instead of
                // failing the cast.
                value = raw instanceof HashMap ? raw.toString() : (String) raw;
            }
        }
        return value;
    }

    @Override
    public final String getProjectProperty(String keyId) {

        if (projectConfig == null) {
            return "";
        }

        String value = "";

        if (projectConfig.containsKey(keyId)) {
            // Project values are flat text from parseProject, so the String cast holds for leaf
            // elements.
            value = (String) projectConfig.get(keyId);
        }
        return value;
    }

    /**
     * Copies every key of target into source and returns source, recursing where both sides hold
     * maps so that untouched nested keys survive. Example: source {a:{x:"1",y:"2"}} merged with
     * target {a:{y:"3"}, b:"4"} gives {a:{x:"1",y:"3"}, b:"4"}.
     */
    private HashMap<String, Object> mergeConfig(HashMap<String, Object> source, HashMap<String, Object> target) {

        // With no source the target is returned as is, which may itself be null.
        if (source == null) {
            return target;
        }

        // An empty target changes nothing, so source is returned without copying.
        if (target == null || target.size() == 0) {
            return source;
        }

        Object sVal = null;
        Object tVal = null;
        Set<String> targetKeySet = target.keySet();

        for (String key : targetKeySet) {
            sVal = source.get(key);
            tVal = target.get(key);

            if (sVal != null) {

                // The nested source map is changed in place, so the recursive call's return value
                // is not needed.
                if (sVal instanceof HashMap && tVal instanceof HashMap) {
                    mergeConfig((HashMap<String, Object>) sVal, (HashMap<String, Object>) tVal);
                } else {
                    // When the types differ, for example a String in source and a map in target,
                    // the target value replaces the source value whole.
                    source.put(key, tVal);
                }
            } else {
                // Keys only in target are added. Parsed values are only Strings or maps, which is
                // what the String cast assumes.
                if (tVal instanceof HashMap) {
                    source.put(key, tVal);
                } else {
                    source.put(key, (String) tVal);
                }
            }
        }
        return source;
    }


    /**
     * Repeats the constructor's engine steps against the two XmlConfiguration fields. It returns a
     * freshly merged map and does not assign engineConfig.
     */
    private HashMap<String, Object> loadEngineConfig() {

        HashMap<String, Object> mainEngine = null;

        if (mainConfigLoaded) {
            Element ele = mainConfigFile.getElement("mxp/engine");
            if (ele != null) {
                mainEngine = parseEngine(ele);
            }
        } else {
            LogUtil.log("MXPConfigurationBuilderOLD", "fail to load xml file : " + DEFAULT_FILE_NAME);
        }

        HashMap<String, Object> hybridEngine = null;

        if (hybridConfigLoaded) {
            Element ele = hybridConfigFile.getElement("mxp/engine");
            if (ele != null) {
                hybridEngine = parseEngine(ele);
            }
        } else {
            LogUtil.log("MXPConfigurationBuilderOLD", "fail to load xml file : " + "hybridapp.xml");
        }

        return mergeConfig(mainEngine, hybridEngine);
    }

    /**
     * Same steps as the constructor for plugins. The result is returned only, and eventMap is not
     * rebuilt from it.
     */
    private HashMap<String, Object> loadPluginConfig() {

        HashMap<String, Object> mainPlugin = null;

        if (mainConfigLoaded) {
            Element ele = mainConfigFile.getElement("mxp/plugins");
            if (ele != null) {
                mainPlugin = parsePlugins(ele);
            }
        } else {
            LogUtil.log("MXPConfigurationBuilderOLD", "fail to load xml file : " + DEFAULT_FILE_NAME);
        }

        HashMap<String, Object> hybridPlugin = null;

        if (hybridConfigLoaded) {
            Element ele = hybridConfigFile.getElement("mxp/plugins");
            if (ele != null) {
                hybridPlugin = parsePlugins(ele);
            }
        } else {
            LogUtil.log("MXPConfigurationBuilderOLD", "fail to load xml file : " + "hybridapp.xml");
        }

        return mergeConfig(mainPlugin, hybridPlugin);
    }


    /**
     * Same steps as the constructor for the project section, returning a newly merged flat map.
     */
    private HashMap<String, Object> loadProjectConfig() {

        HashMap<String, Object> mainProject = null;

        if (mainConfigLoaded) {
            Element ele = mainConfigFile.getElement("mxp/project");
            if (ele != null) {
                mainProject = parseProject(ele);
            }
        } else {
            LogUtil.log("MXPConfigurationBuilderOLD", "fail to load xml file : " + DEFAULT_FILE_NAME);
        }

        HashMap<String, Object> hybridProject = null;

        if (hybridConfigLoaded) {
            Element ele = hybridConfigFile.getElement("mxp/project");
            if (ele != null) {
                hybridProject = parseProject(ele);
            }
        } else {
            LogUtil.log("MXPConfigurationBuilderOLD", "fail to load xml file : " + "hybridapp.xml");
        }

        return mergeConfig(mainProject, hybridProject);
    }

    /**
     * Same steps as the constructor for securities, returned without being stored.
     */
    private HashMap<String, Object> loadSecurityConfig() {

        HashMap<String, Object> mainSecurity = null;

        if (mainConfigLoaded) {
            Element ele = mainConfigFile.getElement("mxp/securities");
            if (ele != null) {
                mainSecurity = parseSecurities(ele);
            }
        } else {
            LogUtil.log("MXPConfigurationBuilderOLD", "fail to load xml file : " + DEFAULT_FILE_NAME);
        }

        HashMap<String, Object> hybridSecurity = null;

        if (hybridConfigLoaded) {
            Element ele = hybridConfigFile.getElement("mxp/securities");
            if (ele != null) {
                hybridSecurity = parseSecurities(ele);
            }
        } else {
            LogUtil.log("MXPConfigurationBuilderOLD", "fail to load xml file : " + "hybridapp.xml");
        }

        return mergeConfig(mainSecurity, hybridSecurity);
    }


    /**
     * Builds a fresh index and never modifies config. Every group value and every entry inside it
     * is cast to a map, which matches what parsePlugins produces.
     */
    @Override
    public final HashMap<String, ArrayList<HashMap<String, Object>>> groupByEvent(HashMap<String, Object> config) {

        HashMap<String, ArrayList<HashMap<String, Object>>> eventMap = new HashMap<String, ArrayList<HashMap<String, Object>>>();
        if (config == null) {
            return eventMap;
        }
        Set<String> keys = config.keySet();
        ArrayList<HashMap<String, Object>> value = null;
        String eventName;

        for (String key : keys) {

            HashMap<String, Object> oneMap = (HashMap<String, Object>) config.get(key);

            Set<String> oneMapSet = oneMap.keySet();

            for (String skey : oneMapSet) {

                HashMap<String, Object> tempMap2 = (HashMap<String, Object>) oneMap.get(skey);

                // Listener and hybrid entries are indexed only if they declare an event, while
                // every logger entry is indexed.
                if (tempMap2.containsKey("event") || "logger".equals(key)) {
                    // an "enable" entry holding nested configuration counts as disabled
                    boolean enable = tempMap2.containsKey("enable") ? (tempMap2.get("enable") instanceof HashMap ? false : Boolean.parseBoolean((String) tempMap2.get("enable"))) : true;
                    if (!enable) {
                        continue;
                    }
                    // All logger entries share the event name "log", whatever "event" they carry.
                    if ("logger".equals(key)) {
                        eventName = "log";
                    } else {
                        eventName = (String) tempMap2.get("event");
                    }

                    // Handlers are appended in HashMap iteration order, so their starting order is
                    // not defined until sortByPriority runs.
                    if (eventMap.containsKey(eventName)) {
                        value = eventMap.get(eventName);
                        value.add(tempMap2);
                        eventMap.put(eventName, value);
                    } else {
                        value = new ArrayList<HashMap<String, Object>>();
                        value.add(tempMap2);
                        eventMap.put(eventName, value);
                    }
                }
            }
        }
        return sortByPriority(eventMap);
    }

    /**
     * Sorts each handler list in place by its "priority" text and returns the same map object.
     */
    private HashMap<String, ArrayList<HashMap<String, Object>>> sortByPriority(HashMap<String, ArrayList<HashMap<String, Object>>> eventMap) {

        Comparator<HashMap<String, Object>> priorityComparator = new Comparator<HashMap<String, Object>>() {

            @Override
            public final int compare(HashMap<String, Object> first, HashMap<String, Object> second) {
                String priorityString1;
                String priorityString2;

                if (first.containsKey("priority")) {
                    priorityString1 = (String) first.get("priority");
                } else {
                    // Handlers without a priority get a twelve-digit run of nines, which puts them
                    // after most explicit priorities.
                    priorityString1 = "999999999999";
                }

                if (second.containsKey("priority")) {
                    priorityString2 = (String) second.get("priority");
                } else {
                    priorityString2 = "999999999999";
                }

                // Compares the strings as text, not as numbers. So "10" sorts before "9" because
                // '1' comes before '9', and "5" sorts before the missing-priority default.
                return priorityString1.compareTo(priorityString2);
            }

            // Applies exactly the same ordering rule as compare.
            private int comparePriority(HashMap<String, Object> first, HashMap<String, Object> second) {
                String priorityString1;
                String priorityString2;

                if (first.containsKey("priority")) {
                    priorityString1 = (String) first.get("priority");
                } else {
                    priorityString1 = "999999999999";
                }

                if (second.containsKey("priority")) {
                    priorityString2 = (String) second.get("priority");
                } else {
                    priorityString2 = "999999999999";
                }

                return priorityString1.compareTo(priorityString2);
            }
        };


        ArrayList<HashMap<String, Object>> handlerList;
        Set<String> keys = eventMap.keySet();


        for (String key : keys) {
            handlerList = (ArrayList<HashMap<String, Object>>) eventMap.get(key);

            // Collections.sort is stable, so handlers with equal priority keep their order from
            // groupByEvent.
            Collections.sort(handlerList, priorityComparator);

            // Putting to a key that already exists is not a structural change, so iterating over
            // the key set stays valid.
            eventMap.put(key, handlerList);
        }
        return eventMap;
    }

    /**
     * Reads only "devicePolicies" children and stores each named policy under its name. Example:
     * <devicePolicies type="t"><p><name>root</name>…</p></devicePolicies> gives
     * {devicePolicies:{root:{…}, type:"t"}}.
     */
    private HashMap<String, Object> parseSecurities(Element node) {
        Element[] child = getChildElements(node);
        int childCount = child.length;
        HashMap<String, Object> result = new HashMap<String, Object>();

        // One map is shared by all devicePolicies elements, so several such elements merge
        // together and the last non-empty type wins.
        HashMap<String, Object> sResult = new HashMap<String, Object>();

        for (int a = 0; a < childCount; a++) {
            Element e = child[a];
            String tag = e.getTagName();

            if (tag.equals("devicePolicies")) {

                String type = "";

                if (e.hasAttribute("type")) {
                    type = e.getAttribute("type");
                }

                Element[] com = getChildElements(e);
                for (Element el : com) {
                    String name = readElementName(el);
                    if (name == null) {
                        continue;
                    }
                    sResult.put(name, parseElementConfig(el));
                    // type is stored only after a named policy is added, so a devicePolicies
                    // element with no named policies records no type.
                    if (!"".equals(type)) {
                        sResult.put("type", type);
                    }
                }

                result.put(tag, sResult);
            }
        }
        return result;
    }

    /**
     * Keys each child by its name or id child and copies the event and priority attributes into
     * its settings. A later child with the same name replaces the earlier one.
     */
    private HashMap<String, Object> parseEventEntries(Element node) {
        Element[] child = getChildElements(node);
        int childCount = child.length;
        HashMap<String, Object> result = new HashMap<String, Object>();

        for (int a = 0; a < childCount; a++) {
            Element e = child[a];

            String name = readElementName(e);

            String event = "";

            if (e.hasAttribute("event")) {
                event = e.getAttribute("event");
            }

            String priority = "";
            if (e.hasAttribute("priority")) {
                priority = e.getAttribute("priority");
            }

            // Unnamed children are dropped, even when they carry an event or priority attribute.
            if (name == null) {
                continue;
            }
            HashMap<String, Object> tempMap = parseElementConfig(e);
            // Non-empty attributes overwrite any child element of the same name, such as a nested
            // <event> element.
            if (!"".equals(event)) {
                tempMap.put("event", event);
            }
            if (!"".equals(priority)) {
                tempMap.put("priority", priority);
            }
            result.put(name, tempMap);
        }
        return result;
    }

    /**
     * Other child tags are ignored. A repeated group tag replaces the earlier group rather than
     * merging with it.
     */
    private HashMap<String, Object> parsePlugins(Element node) {
        Element[] child = getChildElements(node);
        int childCount = child.length;
        HashMap<String, Object> result = new HashMap<String, Object>();

        for (int a = 0; a < childCount; a++) {
            Element e = child[a];
            String tag = e.getTagName();

            if (tag.equals("listener")) {
                result.put(tag, parseEventEntries(e));
            } else if (tag.equals("logger")) {
                result.put(tag, parseEventEntries(e));
            } else if (tag.equals("hybrid")) {
                // plugins - hybrid
                result.put(tag, parseEventEntries(e));
            }
        }
        return result;
    }

    /**
     * Each child with a name or id child becomes one engine entry, and unnamed children are
     * ignored.
     */
    private HashMap<String, Object> parseEngine(Element node) {
        Element[] child = getChildElements(node);
        int childCount = child.length;
        HashMap<String, Object> result = new HashMap<String, Object>();

        Element e;

        for (int a = 0; a < childCount; a++) {
            e = child[a];

            String name = readElementName(e);

            if (name == null) {
                continue;
            }

            result.put(name, parseElementConfig(e));
        }
        return result;
    }

    /**
     * Merges the settings of every accepted child into one flat map. Example: <appName>X</appName>
     * and <platform name="android"><pkg>p</pkg></platform> give {appName:"X", pkg:"p"}, and later
     * children overwrite earlier keys.
     */
    private HashMap<String, Object> parseProject(Element node) {
        Element[] child = getChildElements(node);
        int childCount = child.length;
        HashMap<String, Object> result = new HashMap<String, Object>();

        Element e;

        for (int a = 0; a < childCount; a++) {
            e = child[a];
            String tag = e.getTagName();

            // A "platform" child is used only when its name attribute is "android". Every other
            // tag is always used.
            if (!tag.equals("platform") || isAndroidPlatform(e)) {
                HashMap<String, Object> project = parseElementConfig(e);
                result.putAll(project);
            } else {
                continue;
            }
        }
        return result;
    }

    /**
     * Looks at direct child elements of any tag and is true as soon as one has name="android".
     */
    @Override
    public final boolean containsAndroidPlatform(Element elementNode) {
        Element childElement;
        boolean hasPlatform = false;
        NodeList child = elementNode.getChildNodes();

        int chlidCount = child.getLength();

        Node childNode;

        for (int a = 0; a < chlidCount; ++a) {
            childNode = child.item(a);

            if (childNode instanceof Element) {
                childElement = (Element) childNode;

                if (childElement.hasAttribute("name")) {

                    if (childElement.getAttribute("name").equals("android")) {
                        hasPlatform = true;
                        break;
                    }
                }
            }
        }
        return hasPlatform;
    }

    /**
     * Checks only the element's own name attribute, so an element without that attribute is false.
     */
    @Override
    public final boolean isAndroidPlatform(Element elementNode) {

        if (elementNode.hasAttribute("name")) {

            return elementNode.getAttribute("name").equals("android");
        } else {
            return false;
        }
    }

    /**
     * Returns the text of the first direct child tagged "name" or "id", untrimmed, or null if
     * there is none.
     */
    private String readElementName(Element e) {
        String tagName;
        String text;

        Element[] com = getChildElements(e);
        for (Element el : com) {
            tagName = el.getTagName();
            text = el.getTextContent();

            if (tagName.equals("name") || tagName.equals("id")) {
                return text;
            }
        }
        return null;
    }

    /**
     * Combines the general settings, the Android platform overrides and the "configuration"
     * entries into one map. Example: level "info" and configuration x=1, with an Android platform
     * setting level "debug" and x=2, give {level:"debug", x:"2", …}.
     */
    private HashMap<String, Object> parseElementConfig(Element node) {
        HashMap<String, Object> result = parseConfigElement(node);
        HashMap<String, Object> platform = null;
        HashMap<String, Object> android = null;

        if (containsAndroidPlatform(node)) {
            if ((platform = parseAndroidConfig(node)) != null) {
                // Android "configuration" entries override the general ones, because the
                // platform's conf is copied over the node's own conf.
                HashMap<String, Object> tmp = (HashMap<String, Object>) platform.remove("conf");
                HashMap<String, Object> add = (HashMap<String, Object>) result.remove("conf");
                if (add != null) {
                    add.putAll(tmp);
                }
                // Android direct settings replace general settings with the same key. The platform
                // map also repeats the node's leaf children, which changes nothing.
                result.putAll(platform);
                android = add;
            } else {
                android = (HashMap<String, Object>) result.remove("conf");
            }
        } else {

            android = (HashMap<String, Object>) result.remove("conf");
        }

        // Configuration entries are added only where no direct setting already uses the key, so
        // direct settings take precedence.
        if (android != null) {

            Set<String> keys = android.keySet();

            for (String key : keys) {

                if (!result.containsKey(key)) {
                    result.put(key, android.get(key));
                }
            }
        }

        return result;
    }

    /**
     * Maps each child tag to its text, or to a recursive map when it has element children.
     * "platform" children are skipped and "configuration" children are flattened into the "conf"
     * entry, which is always present.
     */
    private HashMap<String, Object> parseConfigElement(Element node) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        HashMap<String, Object> conf = new HashMap<String, Object>();

        Element child[] = getChildElements(node);

        // A leaf node maps its own tag to its text, while for other nodes the node's own tag does
        // not appear as a key.
        if (child.length == 0) {
            result.put(node.getTagName(), node.getTextContent());
        } else {

            int childCount = child.length;

            String tag;

            for (int a = 0; a < childCount; a++) {
                Element e = child[a];
                tag = e.getTagName();

                if (tag.equals("platform")) {
                    continue;
                } else if (tag.equals("configuration")) {
                    // Each configuration child becomes name to full text content, so deeper
                    // nesting is flattened to concatenated text.
                    conf.putAll((HashMap<String, Object>) nodeListToMap(e.getChildNodes()));
                } else {
                    if (hasChildElements(e)) {
                        result.put(tag, parseConfigElement(e));
                    } else {
                        result.put(tag, e.getTextContent());
                    }
                }
            }
        }

        // Callers remove "conf" again; parseElementConfig depends on it always being a map here.
        result.put("conf", conf);

        return result;

    }

    /**
     * Collects the leaf children up to the first element with children that has name="android",
     * then adds that element's parsed settings. Returns null when no such element exists,
     * including when the Android element is a leaf.
     */
    private HashMap<String, Object> parseAndroidConfig(Element node) {
        Element[] child = getChildElements(node);
        HashMap<String, Object> result = new HashMap<String, Object>();

        Element e;

        int childLength = child.length;
        HashMap<String, Object> androidChild;

        for (int a = 0; a < childLength; ++a) {
            e = child[a];

            if (getChildElements(e).length == 0) {
                result.put(e.getTagName(), e.getTextContent());
                continue;
            } else {
                if (isAndroidPlatform(e)) {

                    androidChild = parseConfigElement(e);
                    result.putAll(androidChild);
                    // Stops at the first Android block, so any later leaf siblings are not
                    // collected.
                    return result;
                } else {
                    continue;
                }
            }
        }
        return null;
    }

    /**
     * Direct element children only, in document order, skipping text, comment and other node
     * types.
     */
    private static Element[] getChildElements(final Element elementNode) {
        ArrayList<Element> elements = new ArrayList<Element>();

        Element childElement;

        NodeList child = elementNode.getChildNodes();

        int chlidCount = child.getLength();

        Node childNode;

        for (int a = 0; a < chlidCount; ++a) {
            childNode = child.item(a);

            if (childNode instanceof Element) {
                childElement = (Element) childNode;
                elements.add(childElement);
            }
        }
        return elements.toArray(new Element[elements.size()]);
    }

    /**
     * True as soon as any direct child is an element, so whitespace-only text does not count.
     */
    private static boolean hasChildElements(final Element elementNode) {
        NodeList nodeList = elementNode.getChildNodes();
        int nodeCount = nodeList.getLength();
        Node node;
        boolean hasElement = false;

        for (int a = 0; a < nodeCount; a++) {
            node = nodeList.item(a);
            if (node instanceof Element) {
                hasElement = true;
                break;
            }
        }
        return hasElement;
    }


    /**
     * Builds a one-level map from node name to text content. A repeated name keeps its last value.
     */
    @Override
    public final HashMap<String, Object> nodeListToMap(NodeList nodeList) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            int listCount = nodeList.getLength();
            Node node;

            for (int a = 0; a < listCount; a++) {
                node = nodeList.item(a);

                // skip text and comment nodes
                if (node.getNodeType() == 3 || node.getNodeType() == 8) {
                    continue;
                }
                // Every node type other than text and comment is kept, so nested element text is
                // flattened into one string.
                map.put(node.getNodeName(), node.getTextContent());
            }
        } catch (Exception e) {
            // Any failure is reported and logged, and the entries collected so far are still
            // returned.
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("MXPConfigurationBuilderOLD", e);
        }
        return map;
    }

}
