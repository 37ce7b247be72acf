/*
 * Holds one DOM document and answers XPath queries against it, with static helpers that edit
 * elements in place. validate starts a new document with a given root, load parses one from a file
 * or an Android asset, and save serializes the current document back to a file. Both validate and
 * load set up the XPath object. Before either has run, methods that check xPath return null, false
 * or 0, while selectNode and getChildElements use it without a check. Query strings are joined
 * into XPath text: hasNode and getText prefix "//", removeChild and removeAttributeByQuery use the
 * query unchanged, and the rest prefix "/".
 */
package com.wellevel.mxp.module.parser;

import android.content.Context;
import android.content.res.AssetManager;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class XmlParser implements Parser {

	private static final String TAG = "MXmlParser";
	private Context context;
	private XPath xPath;
	private XPathFactory xPathFactory;
	private DocumentBuilderFactory builderFactory;
	private DocumentBuilder builder;
	/**
	 * The one document shared by all queries, saves and edits, replaced by each validate and each
	 * successful parse in load.
	 */
	private Document document;

	/**
	 * Holds the last asset stream opened by load.
	 */
	private InputStream inputStream = null;

	/**
	 * XmlParser Constructor
	 * 
	 * @param context used to read assets and the files directory
	 */
	public XmlParser(Context context) {
		this.context = context;
	}

	/**
	 * Creates a new document whose root element has the given name.
	 * 
	 * @param rootName name of the root element
	 */
	@Override
	public final boolean validate(String rootName) {
		// The factories and the builder are rebuilt on every call and the current document is
		// discarded, so rootName "config" yields a document holding just an empty config element.
		try {
			xPathFactory = XPathFactory.newInstance();
			xPath = xPathFactory.newXPath();
			builderFactory = DocumentBuilderFactory.newInstance();
			builder = builderFactory.newDocumentBuilder();

			document = builder.newDocument();
			Element root = document.createElement(rootName);
			document.appendChild(root);
		} catch (ParserConfigurationException ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
			return false;
		}
		return true;
	}

	/**
	 * Writes the document to the given file with indentation.
	 */
	@Override
	public final boolean save(String path, String name) {
		File file = new File(path, name);
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer;
		try {
			transformer = tf.newTransformer();
			// INDENT asks the transformer to break lines and indent nested elements in the output.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		} catch (TransformerConfigurationException ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
			return false;
		}

		DOMSource source = new DOMSource(document);
		StreamResult result = new StreamResult(file);
		try {
			transformer.transform(source, result);
		} catch (TransformerException ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
			return false;
		}
		return true;
	}

	/**
	 * Parses the document from a file, or from the assets when fromAsset is set.
	 * A copy in the files directory takes precedence over the asset itself.
	 */
	@Override
	public final boolean load(String path, String name, boolean fromAsset) {
		// Each piece is created only when missing, so the objects built by validate are reused.
		if (builderFactory == null) {
			builderFactory = DocumentBuilderFactory.newInstance();
		}
		if (builder == null) {
			try {
				builder = builderFactory.newDocumentBuilder();
			} catch (ParserConfigurationException ex) {
				MXPReportHandler.getInstance().reportThrowable(ex);
				LogUtil.log(TAG, ex);
				return false;
			}
		}
		if (xPath == null) {
			xPathFactory = XPathFactory.newInstance();
			xPath = xPathFactory.newXPath();
		}

		try {
			if (fromAsset) {
				AssetManager assetManager = context.getResources().getAssets();

				// A missing path means the asset root
				if (path == null || path.equals("null"))
					path = "";

				// The name must appear in this asset listing even when a files-directory copy
				// exists; otherwise the loop runs to the end.
				String[] list = assetManager.list(path);
				int i;
				for (i = 0; i < list.length; i++) {
					if (list[i].equals(name)) {
						// For path "data" and name "a.xml" this checks data/a.xml under the files
						// directory and otherwise opens the asset data/a.xml; with an empty path
						// it checks a.xml there and opens the asset a.xml.
						File f = new File(context.getFilesDir().getPath() + "/" + path, name);

						if (f.exists()) {
							document = builder.parse(f);
						} else {
							if (path == null || path.equals("")) {
								inputStream = assetManager.open(name);
							} else {
								inputStream = assetManager.open(path + "/" + name);
							}
							document = builder.parse(inputStream);
						}
						break;
					}
				}
				// i reaches list.length only when no listed asset matched name, and an empty
				// listing also lands here.
				if (i == list.length) {
					LogUtil.log(TAG, "Invalid file path/name");
					return false;
				}
				return true;
			} else {
				// If parsing fails, the exception skips this assignment and document keeps its
				// earlier value.
				document = builder.parse(new File(path, name));
			}
		} catch (SAXException ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
			return false;
		} catch (IOException ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
			return false;
		}
		return true;
	}

	/**
	 * XmlParser Instance's Document
	 */
	public final Document getDocument() {
		return document;
	}

	/**
	 * Check node's existence
	 * 
	 * @param query
	 * @return
	 */
	public final boolean hasNode(String query) {
		try {
			if (xPath == null) {
				return false;
			}
			// The "//" prefix searches at any depth, so query "item" becomes "//item" and matches
			// item elements anywhere.
			NodeList nodes = (NodeList) xPath.compile("//" + query).evaluate(document, XPathConstants.NODESET);
			if (nodes.getLength() > 0) {
				return true;
			} else {
				return false;
			}
		} catch (XPathExpressionException ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
			return false;
		}
	}

	/**
	 * Node's Text
	 * 
	 * @param query
	 * @return
	 */
	public final String getText(String query) {
		try {
			if (xPath == null) {
				return null;
			}
			Object node = xPath.compile("//" + query).evaluate(document, XPathConstants.NODESET);
			NodeList nl = (NodeList) node;
			// Text is returned only for exactly one match with exactly one child node:
			// <name>Bob</name> gives "Bob", while two matches, an empty element or an element with
			// several child nodes give null.
			if (nl.getLength() == 1 && nl.item(0).getChildNodes().getLength() == 1) {
				return nl.item(0).getTextContent();
			}
			return null;
		} catch (XPathExpressionException ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
			return null;
		}
	}

	/**
	 * Return NodeValue by query
	 * 
	 * @param path
	 * @param name
	 * @param query
	 * @return
	 */
	public final String[] getTextValues(String path, String name, String query) {
		try {
			if (xPath == null) {
				return null;
			}
			XPathExpression expr;
			// A null path, or the string "null", drops that step, so path null, name "root" and
			// query "item" compile "/root/item/text()".
			if (path == null || path.equals("null")) {
				expr = xPath.compile("/" + name + "/" + query + "/text()");
			} else {
				expr = xPath.compile("/" + path + "/" + name + "/" + query + "/text()");
			}
			Object result = expr.evaluate(document, XPathConstants.NODESET);
			NodeList nodes = (NodeList) result;
			// There is one entry per matched text node, in document order. No match gives an empty
			// array, while a missing xPath or a bad expression gives null.
			String[] values = new String[nodes.getLength()];
			for (int i = 0; i < nodes.getLength(); i++) {
				values[i] = nodes.item(i).getNodeValue();
			}
			return values;
		} catch (XPathExpressionException ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
			return null;
		}
	}

	/**
	 * Get element's attribute's text
	 * 
	 * @param node
	 * @param attribute
	 * @return
	 */
	public final String getAttribute(String node, String attribute) {
		String value = null;
		try {
			if (xPath == null) {
				return null;
			}
			XPathExpression expr = xPath.compile("/" + node + "/@" + attribute);
			// Evaluated as a string, so a missing attribute yields an empty string, and null comes
			// only from a missing xPath or a bad expression. For node "root" and attribute
			// "version" the expression is "/root/@version".
			value = (String) expr.evaluate(document, XPathConstants.STRING);
		} catch (XPathExpressionException ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
		}
		return value;
	}

	/**
	 * Return NodeValue by attribute
	 * 
	 * @param query
	 * @param attribute
	 * @return
	 */
	public final String[] getAttributeValues(String query, String attribute) {
		Node node;
		try {
			if (xPath == null) {
				return null;
			}
			XPathExpression expr = xPath.compile("/" + query);
			Object result = expr.evaluate(document, XPathConstants.NODESET);

			NodeList valueListNodes = (NodeList) result;

			// A first pass counts the matches that carry the attribute so the array is sized
			// exactly: with three matches of which two have it, the result holds two values in
			// document order.
			int total = valueListNodes.getLength();
			int count = 0;
			for (int i = 0; i < total; i++) {
				Node n = valueListNodes.item(i);
				if (n.getAttributes().getNamedItem(attribute) != null) {
					count++;
				}
			}

			String[] values = new String[count];
			int filled = 0;
			for (int i = 0; i < total; i++) {
				node = valueListNodes.item(i).getAttributes().getNamedItem(attribute);
				if (null != node) {
					values[filled++] = node.getNodeValue();
				}

			}
			return values;
		} catch (Exception ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
		}
		return null;
	}

	/**
	 * Return Element
	 * 
	 * @param text
	 * @return
	 */
	public final Element selectElement(String text) {
		Element xpxn = null;
		try {
			if (xPath == null) {
				return null;
			}
			// Only the first match in document order is returned, and no match gives null.
			xpxn = (Element) xPath.compile("/" + text).evaluate(document, XPathConstants.NODE);
		} catch (XPathExpressionException ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
		}
		return xpxn;

	}

	/**
	 * Return the number of nodes matching the query
	 * 
	 * @param query1
	 * @param query2
	 * @return
	 */
	public final int countNodes(String query1, String query2) {
		try {
			if (xPath == null) {
				return 0;
			}
			XPathExpression expr;
			// Same null or "null" handling as getTextValues, so query1 "root" and query2 "item"
			// count "/root/item".
			if (query1 == null || query1.equals("null")) {
				expr = xPath.compile("/" + query2);
			} else {
				expr = xPath.compile("/" + query1 + "/" + query2);
			}
			Object result = expr.evaluate(document, XPathConstants.NODESET);
			NodeList nodes = (NodeList) result;
			return nodes.getLength();
		} catch (XPathExpressionException ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
			// Zero is also the result for a missing xPath or a bad expression, which callers see
			// the same as no match.
			return 0;
		}
	}

	/**
	 * Return Node by query
	 * 
	 * @param text
	 * @return
	 */
	public final Node selectNode(String text) {
		XPath xPath = this.xPath;
		Node xpxn = null;
		try {
			// This method needs validate or load to have run first, since xPath is used without a
			// null check; it returns the first match or null.
			xpxn = (Node) xPath.compile("/" + text).evaluate(document, XPathConstants.NODE);
		} catch (XPathExpressionException ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
		}
		return xpxn;

	}

	/**
	 * Return NodeList by query
	 * 
	 * @param text
	 * @return NodeList
	 */
	public final NodeList selectNodes(String text) {
		try {
			if (xPath == null) {
				return null;
			}
			// An empty NodeList means no match, while null means a missing xPath or a bad
			// expression.
			NodeList xpxn = (NodeList) xPath.compile("/" + text).evaluate(document, XPathConstants.NODESET);
			return xpxn;
		} catch (XPathExpressionException ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
		}
		return null;
	}

	/**
	 * Set Element's text
	 * 
	 * @param element
	 * @param text
	 * @return
	 */
	public static boolean setElementText(Element element, String text) {
		// setTextContent replaces all existing children with a single text node. The result is
		// always true and any DOM exception propagates.
		element.setTextContent(text);
		return true;
	}

	/**
	 * Append to element
	 * 
	 * @param element
	 * @param appendingElement
	 * @return
	 */
	public static boolean appendElement(Element element, Element appendingElement) {
		// appendingElement must belong to the same owner document or DOM throws, and an element
		// already in the tree is moved rather than copied.
		element.appendChild(appendingElement);
		return true;
	}

	/**
	 * Set Attribute's text
	 * 
	 * @param attribute
	 * @param text
	 * @return
	 */
	public static boolean setAttributeText(Attr attribute, String text) {
		attribute.setTextContent(text);
		return true;
	}

	/**
	 * Add attribute
	 * 
	 * @param element
	 * @param attribute
	 * @return
	 */
	public static boolean addAttribute(Element element, Attr attribute) {
		// An attribute with the same name already on the element is replaced.
		element.setAttributeNode(attribute);
		return true;
	}

	/**
	 * Delete child
	 * 
	 * @param query
	 * @param name
	 * @return
	 */
	public final boolean removeChild(String query, String name) {
		try {
			if (xPath == null) {
				return false;
			}
			// The query is compiled without a prefix, so callers pass a full expression such as
			// "/root/list".
			Object result = xPath.compile(query).evaluate(document, XPathConstants.NODESET);
			NodeList nodes = (NodeList) result;
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				NodeList nl = node.getChildNodes();
				int total = nl.getLength();
				for (int j = 0; j < total; j++) {
					Node n = nl.item(j);
					// Only the first child named name across all matches, in document order, is
					// removed, and the result is true whether or not anything was removed.
					if (n.getNodeName().equals(name)) {
						node.removeChild(n);
						return true;
					}
				}
			}
			return true;
		} catch (XPathExpressionException ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
			return false;
		}
	}

	/**
	 * Delete child element
	 * 
	 * @param element
	 * @param name
	 * @return
	 */
	private static boolean removeChildByName(Element element, String name) {
		try {
			NodeList nl = element.getChildNodes();
			int total = nl.getLength();
			for (int i = 0; i < total; i++) {
				Node node = nl.item(i);
				// Only the first direct child whose node name equals name is removed, and false
				// comes only from an exception.
				if (node.getNodeName().equals(name)) {
					element.removeChild(node);
					return true;
				}
			}
			return true;
		} catch (Exception ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
			return false;
		}
	}

	/**
	 * Delete child element
	 * 
	 * @param element
	 * @param childElement
	 * @return
	 */
	public static boolean removeChildElement(Element element, Element childElement) {
		try {
			// A childElement that is not a child of element makes DOM throw, which turns into
			// false.
			element.removeChild(childElement);
			return true;
		} catch (Exception ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
			return false;
		}
	}

	/**
	 * Delete attribute
	 * 
	 * @param query
	 * @param attributeName
	 * @return
	 */
	public final boolean removeAttributeByQuery(String query, String attributeName) {
		try {
			if (xPath == null) {
				return false;
			}
			// The query is used as given and only the first matching node is changed.
			Object node = xPath.compile(query).evaluate(document, XPathConstants.NODE);
			// If nothing matches, false is returned.
			if (node == null) {
				return false;
			}
			Element e = (Element) node;
			e.removeAttribute(attributeName);
			return true;
		} catch (XPathExpressionException ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
			return false;
		}
	}

	/**
	 * Delete attribute
	 * 
	 * @param element
	 * @param attribute
	 * @return
	 */
	private static boolean removeAttributeByName(Element element, String attribute) {
		try {
			// Removing an attribute that is not present leaves the element unchanged and still
			// returns true.
			element.removeAttribute(attribute);
			return true;
		} catch (Exception ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
			return false;
		}
	}

	/**
	 * Delete Attribute Node
	 * 
	 * @param element
	 * @param attribute
	 * @return
	 */
	public static boolean removeAttributeNode(Element element, Attr attribute) {
		try {
			// DOM throws when attribute is not on element, which gives false.
			element.removeAttributeNode(attribute);
			return true;
		} catch (Exception ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
			return false;
		}
	}

	/**
	 * Get document's root name
	 * @return
	 */
	public final String getRootName() {
		// The name comes from the document's first child, so a leading comment or processing
		// instruction would give its node name instead of the root element's.
		return document.getFirstChild().getNodeName();
	}

	/**
	 * find child elements
	 */
	public final ArrayList<Node> getChildElements(String xquery){
		ArrayList<Node> childElement = new ArrayList<Node>();
		// A query with no match gives null here, and an empty list is returned.
		Node xpxn = selectNode(xquery);
		if (xpxn == null) {
			return childElement;
		}

		NodeList nl = xpxn.getChildNodes();
		for(int i =0; i < nl.getLength() ; i++){
			Node n = nl.item(i);
			// Text and whitespace nodes are skipped, so for a list holding a, whitespace and b the
			// result is [a, b].
			if(n.getNodeType() == Node.ELEMENT_NODE){
				childElement.add(nl.item(i));
			}
		}
		return childElement;
	}

}
