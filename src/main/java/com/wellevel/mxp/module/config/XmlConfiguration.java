package com.wellevel.mxp.module.config;

import android.content.Context;

import com.wellevel.mxp.module.parser.XmlParser;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Facade over one XmlParser that holds the loaded document. Edit methods change only the nodes the
 * parser selects; nothing here writes to disk except saveFile.
 */
public final class XmlConfiguration
{

	private static final String TAG = "MConfiguration";

	private XmlParser parser;

	/**
	 * Creates the configuration backed by an XML parser.
	 */
	public XmlConfiguration(Context context)
	{
		parser = new XmlParser(context);
	}

	/**
	 * exists
	 * @param path XML path
	 * @return result of the parser's validation of the path
	 */
	public final boolean exists(String path)
	{
			return parser.validate(path);
	}
	/**
	 * loadFile
	 * Loads an XML file.
	 * @param filePath directory of the XML file
	 * @param fileName XML file name
	 * @param isDefault true : Default, false : File
	 * @return true if the XML was loaded, otherwise false
	 */
	public final boolean loadFile(String filePath, String fileName, boolean isDefault)
	{
		return parser.load(filePath, fileName, isDefault);
	}
	
	/**
	 * saveFile
	 * Saves the loaded XML.
	 * @param filePath directory of the XML file
	 * @param fileName XML file name
	 * @return true if the XML was saved, otherwise false
	 */
	public final boolean saveFile(String filePath, String fileName){
		return parser.save(filePath, fileName);
	}
	
	
	/**
	 * getBoolean
	 * Get specified boolean from specified XML according to XPATH
	 * @param path XML path
	 * @param defaultValue value returned when the node is missing or on error
	 * @return the value or the default value
	 */
	public final boolean getBoolean(String path, boolean defaultValue)
	{
		try
		{
			boolean result = defaultValue;
			// A missing node returns the default without calling getText.
			if (!parser.hasNode(path))
			{
				return result;
			}

			String value = parser.getText(path);
			// Boolean.valueOf never throws. Any text other than "true" in any letter case gives
			// false, not the default: "yes", "1" and null all give false.
			result = Boolean.valueOf(value);
			return result;

		}
		catch (Exception e)
		{
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG, e);

		}

		return defaultValue;
	}

	/**
	 * getInt
	 * Get specified int from specified XML according to XPATH
	 * @param path XML path
	 * @param defaultValue value returned when the node is missing or on error
	 * @return the value or the default value
	 */
	public final int getInt(String path, int defaultValue)
	{
		try
		{
			int result = defaultValue;
			if (!parser.hasNode(path))
			{
				return result;
			}
			String value = parser.getText(path);
			// Integer.valueOf throws NumberFormatException on text such as " 5", "5.0" or
			// "3000000000" (outside int range). The catch then reports it and returns the default.
			result = Integer.valueOf(value);
			return result;

		}
		catch (Exception e)
		{
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG, e);
		}

		return defaultValue;
	}

	/**
	 * getLong
	 * Get specified long from specified XML according to XPATH
	 * @param path XML path
	 * @param defaultValue value returned when the node is missing or on error
	 * @return the value or the default value
	 */
	public final long getLong(String path, int defaultValue)
	{
		try
		{
			long result = defaultValue;
			if (!parser.hasNode(path))
			{
				return result;
			}
			String value = parser.getText(path);
			// Long.parseLong throws on non-numeric or out-of-range text, which is caught below.
			// The default is an int widened to long.
			result = Long.parseLong(value);
			return result;

		}
		catch (Exception e)
		{
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG, e);
		}

		return defaultValue;
	}
	
	/**
	 * getString
	 * Get specified String from specified XML according to XPATH
	 * @param path XML path
	 * @param defaultValue value returned when the node or its text is missing
	 * @return the value or the default value
	 */
	public final String getString(String path, String defaultValue)
	{
		// No try/catch here, unlike the numeric getters, so a parser exception reaches the caller.
		// Empty text is returned as is; only a null text maps to the default.
		if (!parser.hasNode(path))
		{
			return defaultValue;
		}
		String result = parser.getText(path);
		if(result == null) {
			return defaultValue;
		}else{
			return result;
		}
	}	

	/**
	 * getText
	 * Get the value of an attribute from specified XML according to XPATH
	 * @param path XML path
	 * @param name Attribute name
	 * @return the attribute value
	 */
	public final String getText(String path, String name)
	{
		return parser.getAttribute(path, name);
	}

	/**
	 * getValues
	 * Get the values of the specified attribute as String[]
	 * @param path XML path
	 * @param name Attribute name
	 * @return the attribute values
	 */
	public final String[] getValues(String path, String name)
	{
		return parser.getAttributeValues(path, name);
	}

	/**
	 * getElement
	 * Retrieve an XML element that conforms to the matching condition.
	 * @param selectNode XPATH condition
	 * @return the matching element
	 */
	public final Element getElement(String selectNode)
	{
		return parser.selectElement(selectNode);
	}





	/**
	 * countElements
	 * Determine the number of Element tags in the XML.
	 * @param path         XML path
	 * @param eltName Element name
	 * @return the number of elements
	 */
	public final int countElements(String path, String eltName)
	{
		return parser.countNodes(path, eltName);
	}
	
	/**
	 * getArray
	 * Get values from the specified XML as String[]
	 * @param path XML path
	 * @param name name
	 * @param attrName Attribute name
	 * @return the values
	 */
	public final String[] getArray(String path, String name, String attrName)
	{
		return parser.getTextValues(path, name, attrName);
	}
	
	
	/**
	 * getNode
	 * Retrieve any XML node that matches the condition.
	 * @param path XML path
	 * @return the matching node
	 */
	public final Node getNode(String path)
	{
		return parser.selectNode(path);
	}
	
	
	/**
	 * selectNodes
	 * Retrieve all XML nodes that match the condition.
	 * @param path XML path
	 * @return the matching nodes
	 */
	public final NodeList selectNodes(String path)
	{
		return parser.selectNodes(path);
	}
	
	
	/**
	 * getChildElements
	 * Collects names and text of the non-text children of the single node matching the path.
	 * @param path XML path
	 * @return child names mapped to their text, empty if the path does not match exactly one node
	 */
	public final HashMap<String,String> getChildElements(String path)
	{
		HashMap<String,String> contents = new HashMap<String,String>();
		try {
			NodeList list = parser.selectNodes(path);
			// Zero matches and several matches both return an empty map, so callers cannot tell a
			// missing node from an ambiguous path.
			if (list.getLength() != 1){// one and only
				return contents;
			}
			
			Node element = list.item(0);// one and only
			NodeList child = element.getChildNodes();
			int len = child.getLength();
			for (int j = 0; j < len; j++) {
				Node node = child.item(j);
				// Only text nodes are skipped. Comments and CDATA are kept under their DOM names,
				// such as "#comment". A repeated child name keeps the last one: <a>1</a><a>2</a>
				// gives a=2.
				if (node.getNodeType() != Node.TEXT_NODE){
					contents.put(node.getNodeName(),node.getTextContent());
				}
			}
		} catch (Exception e) {
			// Any exception, including one from a null list, is reported and logged. Entries
			// collected before it are still returned.
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG, e);
		}
		
		return contents;
	}
	
	
	/**
	 * setElementText
	 * Modifies the value of an element in an XML.
	 * @param path   XML path
	 * @param text  new text
	 * @return true on success, otherwise false
	 */
	public final boolean setElementText(String path, String text)
	{
		try {
			if (path == null || path.trim().length() == 0){
				return false;
			}
			NodeList list = parser.selectNodes(path);
			// Edits require exactly one match; zero or several matches return false without
			// touching the document.
			if (list.getLength() != 1){// one and only
				return false;
			}
			
			// The cast fails for a match that is not an element, and the catch turns that into
			// false. setTextContent replaces all children, including child elements, with a single
			// text node.
			Element element = (Element)list.item(0);// one and only
			element.setTextContent(text);
			
			return true;
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG, e);
		}
		
		return false;		
	}
	
	/**
	 * addElement
	 * Adds an element to an element in an existing XML.
	 * @param path   XML path
	 * @param eltName  name of the new element
	 * @param text  text of the new element
	 * @return true on success, otherwise false
	 */
	public final boolean addElement(String path, String eltName, String text)
	{
		try {
			if (path == null || path.trim().length() == 0){
				return false;
			}
			// The name must not be blank, but the text may be null, which leaves the new element
			// empty. createElement throws a DOMException on an invalid name such as "1a" or "a b",
			// giving false.
			if (eltName == null || eltName.trim().length() == 0){
				return false;
			}

			
			NodeList list = parser.selectNodes(path);
			if (list.getLength() != 1){// one and only
				return false;
			}
			
			Node parent = list.item(0);// one and only	
			Element newChild = parser.getDocument().createElement(eltName);
			newChild.setTextContent(text);
			XmlParser.appendElement((Element)parent, newChild);
			return true;
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG, e);
		}
		
		return false;
		
	}
	
	/**
	 * addElements
	 * Adds elements to an element in an existing XML.
	 * @param path   XML path
	 * @param values  element names mapped to their text
	 * @return true on success, otherwise false
	 */
	public final boolean addElements(String path, Map<String,String> values)
	{
		try {
			if (path == null || path.trim().length() == 0){
				return false;
			}
			if (values == null || values.isEmpty()){
				return false;
			}

			NodeList list = parser.selectNodes(path);
			if (list.getLength() != 1){// one and only
				return false;
			}
			
			Node parent = list.item(0);// one and only
			
			// Children are appended in the map's iteration order, which is unspecified for a
			// HashMap. If one key is an invalid name, children appended before it stay in the
			// document and the method still returns false.
			for (String current : values.keySet()) {
				Element newChild = parser.getDocument().createElement(current);
				newChild.setTextContent(values.get(current));
				XmlParser.appendElement((Element)parent, newChild);
			}
			return true;
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG, e);
		}
		
		return false;
		
	}
	
	
	
	/**
	 * setAttributeValue
	 * Modifies the value of a specified attribute.
	 * @param path   XML path
	 * @param value  new value
	 * @return true on success, otherwise false
	 */
	public final boolean setAttributeValue(String path, String value)
	{
		try {
			if (path == null || path.trim().length() == 0){
				return false;
			}
			// Null is rejected, but an empty string is accepted and clears the value.
			if (value == null){
				return false;
			}
			
			// The single match must be the attribute node itself. A match of any other type fails
			// the Attr cast and returns false.
			NodeList list = parser.selectNodes(path);
			if (list.getLength() != 1){// one and only
				return false;
			}	
			((Attr)list.item(0)).setTextContent(value);
			
			return true;
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG, e);
		}
		
		return false;
	}
	
	/**
	 * addAttribute
	 * Add an attribute to the XML element at the path.
	 * @param path XML path
	 * @param name Attribute name
	 * @param value Attribute value
	 * @return true on success, otherwise false
	 */
	public final boolean addAttribute(String path,String name,String value)
	{
		try {
			if (path == null || path.trim().length() == 0){
				return false;
			}
			// createAttribute throws a DOMException on an invalid name, which is caught and
			// returns false. A null value is passed through.
			if (name == null || name.trim().length() == 0){
				return false;
			}				
			
			NodeList list = parser.selectNodes(path);
			if (list.getLength() != 1){// one and only
				return false;
			}
			
			Node parent = list.item(0);// one and only	
			Attr newAttr = parser.getDocument().createAttribute(name);
			newAttr.setTextContent(value);
			XmlParser.addAttribute((Element)parent, newAttr);
			return true;
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG, e);
		}
		
		return false;
		
	}
	
	/**
	 * addAttributes
	 * Add attributes to the XML element at the path.
	 * @param path XML path
	 * @param attributes attribute names mapped to their values
	 * @return true on success, otherwise false
	 */
	public final boolean addAttributes(String path,Map<String,String> attributes)
	{
		try {
			if (path == null || path.trim().length() == 0){
				return false;
			}
				
			if (attributes == null || attributes.isEmpty()){
				return false;
			}
			
			NodeList list = parser.selectNodes(path);
			if (list.getLength() != 1){// one and only
				return false;
			}
			
			Node parent = list.item(0);// one and only	
			
			// As in addElements, attributes added before a failing name stay in place while false
			// is returned.
			for (String current : attributes.keySet()) {
				Attr newAttr = parser.getDocument().createAttribute(current);
				newAttr.setTextContent(attributes.get(current));
				XmlParser.addAttribute((Element)parent, newAttr);
			}
			return true;
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG, e);
		}
		
		return false;
		
	}
	
	
	/**
	 * deleteElement
	 * Removes the first child element with the given name from the XML element at the path.
	 * @param path XML path
	 * @param eltName Element name
	 * @return true on success, otherwise false
	 */
	public final boolean deleteElement(String path,String eltName)
	{
		// There is no try/catch here, so exceptions from the parser or the casts reach the caller.
		NodeList list = parser.selectNodes(path);
		if (path == null || path.trim().length() == 0){
			return false;
		}
		
		if ( eltName == null || eltName.trim().length() == 0){
			return false;
		}
		
		
		if (list != null){
			if (list.getLength() == 1){
				
				Node parentNode = list.item(0);
				NodeList children = parentNode.getChildNodes();
				int childCount = children.getLength();
				for (int i = 0; i < childCount; i++) {
					Node child = children.item(i);
					// Matching uses the full node name, including any prefix. Only the first
					// matching child is removed; later children with the same name stay.
					if (child.getNodeName().equals(eltName)){
						return XmlParser.removeChildElement((Element)parentNode, (Element)child);
					}
				}
			}
		}
	
		return false;
	}
	
	
	/**
	 * deleteAttribute
	 * Removes an attribute from the XML element at the path.
	 * @param path XML path
	 * @param attributeName Attribute name
	 * @return true on success, otherwise false
	 */
	public final boolean deleteAttribute(String path,String attributeName)
	{
		NodeList list = parser.selectNodes(path);
		if (path == null || path.trim().length() == 0){
			return false;
		}
		
		if (attributeName == null || attributeName.trim().length() == 0){
			return false;
		}
		
		
		if (list != null){
			if (list.getLength() == 1){
				
				Node parentNode = list.item(0);
				// getNamedItem returns null when the attribute is absent, and that null is passed
				// on. getAttributes is null for non-element nodes, and that NullPointerException
				// is not caught here.
				Node attrNode = parentNode.getAttributes().getNamedItem(attributeName);
				return XmlParser.removeAttributeNode((Element)parentNode, (Attr)attrNode);
				
			}
		}
	
		return false;
	}
	
	
	
	
	
	
	
}
