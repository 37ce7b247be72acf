package com.solvador.command.crypto;

import android.content.Context;

import com.solvador.command.multiwebview.AndroidXmlParser;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and edits configuration values kept in an XML document.
 */
public class XmlConfiguration {

    private static final String TAG = "MConfiguration";
    private AndroidXmlParser store;

    /**
     * Leaves store null. Only the context constructor creates the parser.
     */
    public XmlConfiguration() {
    }

    /**
     * To create an XML parser object by using context.
     *
     * @param context
     *            - Android context.
     */
    public XmlConfiguration(Context context) {
        store = new AndroidXmlParser(context);
    }

    public boolean hasKey(String parent) {
        return store.validate(parent);
    }

    public boolean hasValueFlag(String parent, String name, boolean location) {
        return store.load(parent, name, location);
    }

    public boolean hasValue(String parent, String name) {

        return store.save(parent, name);
    }

    /**
     * To get boolean value of the given node.
     *
     * @param parent
     *            - path of the node.
     * @param defaultValue
     *            - default value to be returned if node not found.
     * @return parsed value if node exists, default value otherwise
     */
    public boolean getBoolean(String parent, boolean defaultValue) {
        try {
            // Boolean.valueOf yields true only for "true", ignoring case. Any other text gives
            // false, not the default.
            return store.hasNode(parent) ? Boolean.valueOf(store.getNodeText(parent)) : defaultValue;
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            debug(e);
            return defaultValue;
        }
    }

    /**
     * To get integer value of the given node.
     *
     * @param parent
     *            - path of the node.
     * @param defaultValue
     *            - default value to be returned if node not found or not parsable.
     * @return parsed value if node exists, default value otherwise
     */
    public int getInt(String parent, int defaultValue) {
        try {
            // Integer.valueOf does not trim, so text such as " 5" throws and the default is
            // returned.
            return store.hasNode(parent) ? Integer.valueOf(store.getNodeText(parent)) : defaultValue;
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            debug(e);
            return defaultValue;
        }
    }

    /**
     * To get long value of the given node.
     *
     * @param parent
     *            - path of the node.
     * @param defaultValue
     *            - default value to be returned if node not found or not parsable.
     * @return parsed value if node exists, default value otherwise
     */
    public long getLong(String parent, int defaultValue) {
        try {
            // The int default is widened to long.
            return store.hasNode(parent) ? Long.parseLong(store.getNodeText(parent)) : defaultValue;
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            debug(e);
            return defaultValue;
        }
    }

    /**
     * To get string value of the given node.
     *
     * @param parent
     *            - path of the node.
     * @param value
     *            - default value to be returned if node not found or has no text.
     * @return value if node exists, default value otherwise
     */
    public String getString(String parent, String value) {
        // The default is returned for a missing node or null text. Empty text is returned as is.
        if (!store.hasNode(parent)) {
            return value;
        }
        String result = store.getNodeText(parent);
        return (null == result ? value : result);
    }

    public String getText(String parent, String name) {
        return store.getAttributeValue(parent, name);
    }

    public String[] getStrings(String parent, String name) {
        return store.getAttributeValues(parent, name);
    }

    public Element getElement(String parentNode) {
        return store.getElement(parentNode);
    }

    public int count(String parent, String name) {
        final int count = store.countNodes(parent, name);
        return count;
    }

    public String[] getValues(String parent, String child, String sample) {
        return store.getTextValues(parent, child, sample);
    }

    public Node getNode(String node) {
        return store.getNode(node);
    }

    public NodeList getNodes(String resourcePath) {
        return store.getNodeList(resourcePath);
    }

    /**
     * To get the name and text of each non-text child of the node.
     *
     * @param path
     *            - path of the node.
     * @return child names mapped to their text
     */
    public HashMap<String, String> getChildValues(String path) {
        // Filled only when the path matches exactly one node; otherwise the map is empty.
        HashMap<String, String> children = new HashMap<String, String>();
        try {
            NodeList childNodes = store.getNodeList(path);
            if (1 == childNodes.getLength()) {
                Node rootNode = childNodes.item(0);
                NodeList values = rootNode.getChildNodes();
                final int count = values.getLength();
                Node child;
                for (int i = 0; i < count; i++) {
                    child = values.item(i);
                    // Only plain text nodes are skipped, so comment and CDATA children are
                    // included. With duplicate child names, the last one's text wins.
                    if (Node.TEXT_NODE != child.getNodeType()) {
                        children.put(child.getNodeName(), child.getTextContent());
                    }
                }
            }
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            debug(e);
        }
        return children;
    }

    /**
     * To set the text of the node.
     *
     * @param path
     *            - path of the node.
     * @param name
     *            - new text content.
     * @return true if set else false
     */
    public boolean setText(String path, String name) {
        try {
            // A blank path is rejected before any lookup.
            if ((null == path) || (0 == path.trim().length())) {
                return false;
            }
            NodeList metaList = store.getNodeList(path);
            final int length = metaList.getLength();
            // Edits only a single match. Zero or several matches return false with no change.
            if (1 != length) {
                return false;
            }
            // If the path selects something other than an element, the cast throws and false is
            // returned.
            Element meta = (Element) metaList.item(0);
            meta.setTextContent(name);
            return true;
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            debug(e);
        }
        return false;
    }

    /**
     * To add given text to the child node and append it to the parent.
     *
     * @param path
     *            - path of the node.
     * @param name
     *            - node name to be added to the parent.
     * @param value
     *            - new text value for the node.
     * @return true if append else false
     */
    public boolean addChild(String path, String name, String value) {
        try {
            if ((null == path) || (0 == path.trim().length())) {
                return false;
            }
            if ((null == name) || (0 == name.trim().length())) {
                return false;
            }
            NodeList metaList = store.getNodeList(path);
            final int length = metaList.getLength();
            if (1 != length) {
                return false;
            }
            Node parent = metaList.item(0);
            // Created from the store's own document, since DOM nodes can only be appended within
            // their owner document.
            Element child = store.getDocument().createElement(name);
            child.setTextContent(value);
            AndroidXmlParser.appendElement((Element) parent, child);
            return true;
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            debug(e);
        }
        return false;
    }

    /**
     * To add given set of children to the parent node.
     *
     * @param path
     *            - path of the node.
     * @param values
     *            - tag names mapped to their text.
     * @return true if append else false
     */
    public boolean addChildren(String path, Map<String, String> values) {
        try {
            if ((null == path) || (0 == path.trim().length())) {
                return false;
            }
            if ((null == values) || values.isEmpty()) {
                return false;
            }
            NodeList metaList = store.getNodeList(path);
            final int length = metaList.getLength();
            if (1 != length) {
                return false;
            }
            Node parent = metaList.item(0);
            Element child;
            // Children are appended in the map's iteration order; pass a LinkedHashMap to control
            // it. If an exception occurs part way, earlier children stay appended and false is
            // returned.
            for (String tagIndex : values.keySet()) {
                child = store.getDocument().createElement(tagIndex);
                child.setTextContent(values.get(tagIndex));
                AndroidXmlParser.appendElement((Element) parent, child);
            }
            return true;
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            debug(e);
        }
        return false;
    }

    /**
     * To modify the attribute value based on given path.
     *
     * @param path
     *            - path of the attribute.
     * @param name
     *            - new attribute value.
     * @return true if set else false
     */
    public boolean setAttrText(String path, String name) {
        try {
            if ((null == path) || (0 == path.trim().length())) {
                return false;
            }
            // Only null is rejected; an empty string sets the attribute to empty text.
            if (null == name) {
                return false;
            }
            NodeList metaList = store.getNodeList(path);
            final int length = metaList.getLength();
            if (1 != length) {
                return false;
            }
            // The path must select an attribute node; an element makes the cast throw and false is
            // returned.
            Attr attr = (Attr) metaList.item(0);
            attr.setTextContent(name);
            return true;
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            debug(e);
        }
        return false;
    }

    /**
     * To add given attribute text to the given parent node.
     *
     * @param path
     *            - path of the node.
     * @param name
     *            - Name of the attribute to add.
     * @param value
     *            - Value of the attribute to add.
     * @return true if added else false
     */
    public boolean addAttribute(String path, String name, String value) {
        try {
            if ((null == path) || (0 == path.trim().length())) {
                return false;
            }
            if ((null == name) || (0 == name.trim().length())) {
                return false;
            }
            NodeList metaList = store.getNodeList(path);
            final int length = metaList.getLength();
            if (1 != length) {
                return false;
            }
            Node parent = metaList.item(0);
            Attr attr = store.getDocument().createAttribute(name);
            attr.setTextContent(value);
            AndroidXmlParser.addAttribute((Element) parent, attr);
            return true;
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            debug(e);
        }
        return false;
    }

    /**
     * To add multiple attributes to the given parent node.
     *
     * @param path
     *            - path of the node.
     * @param values
     *            - Map to provide Name-Value pair.
     * @return true if added else false
     */
    public boolean addAttributes(String path, Map<String, String> values) {
        try {
            if ((null == path) || (0 == path.trim().length())) {
                return false;
            }
            if ((null == values) || values.isEmpty()) {
                return false;
            }
            NodeList metaList = store.getNodeList(path);
            final int length = metaList.getLength();
            if (1 != length) {
                return false;
            }
            Node parent = metaList.item(0);
            Attr attr;
            for (String tag : values.keySet()) {
                attr = store.getDocument().createAttribute(tag);
                attr.setTextContent(values.get(tag));
                AndroidXmlParser.addAttribute((Element) parent, attr);
            }
            return true;
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            debug(e);
        }
        return false;
    }

    /**
     * To delete child node.
     *
     * @param path
     *            - path of the node.
     * @param name
     *            - name of the child to remove.
     * @return true if removed else false
     */
    public boolean removeChild(String path, String name) {
        // This method has no catch, so exceptions from the parser reach the caller. The lookup
        // runs before the path checks.
        final NodeList metaList = store.getNodeList(path);
        if ((null == path) || (0 == path.trim().length())) {
            return false;
        }
        if ((null == name) || (0 == name.trim().length())) {
            return false;
        }
        if ((null == metaList) || (1 != metaList.getLength())) {
            return false;
        }
        Node parent = metaList.item(0);
        NodeList children = parent.getChildNodes();
        final int length = children.getLength();
        Node child;
        for (int i = 0; i < length; i++) {
            child = children.item(i);
            // Only the first child with a matching name is removed.
            if (child.getNodeName().equals(name)) {
                return AndroidXmlParser.removeChild((Element) parent, (Element) child);
            }
        }
        return false;
    }

    /**
     * To delete the attribute present.
     *
     * @param path
     *            - path of the node.
     * @param name
     *            - name of the attribute to remove.
     * @return true if removed else false
     */
    public boolean removeAttribute(String path, String name) {
        final NodeList metaList = store.getNodeList(path);
        if ((null == path) || (0 == path.trim().length())) {
            return false;
        }
        if ((null == name) || (0 == name.trim().length())) {
            return false;
        }
        if ((null == metaList) || (1 != metaList.getLength())) {
            return false;
        }
        Node parent = metaList.item(0);
        // getNamedItem gives null when the attribute is absent, and that null is passed on as is.
        Node attr = parent.getAttributes().getNamedItem(name);
        return AndroidXmlParser.removeAttributeNode((Element) parent, (Attr) attr);
    }

    private void debug(Throwable exception) {
        LogUtil.log(TAG, exception);
    }

}
