package com.solvador.command.multiwebview;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.wellevel.mxp.module.parser.Parser;
import com.solvador.command.MXPBaseActivity;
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AndroidXmlParser implements Parser{

   private static final String TAG = "MXmlParser";

   private Document mDocument;
   private DocumentBuilderFactory mDocBuilderFactory;
   private DocumentBuilder mDocBuilder;
   private XPathFactory mXpathFactory;
   private XPath mXpath;
   private Context mCtx;
   private InputStream mis = null;
   
   public AndroidXmlParser() { }
   /**
    * Constructor for this parser. If you wish to load the XML from assets
    * instead of the filesystem, you must provide a context.
    * @param ctx
    */
   public AndroidXmlParser(Context ctx) {
      mCtx = ctx;
   }
   
   public Document getDocument() {
	   return mDocument;
   }
   
   public static Animation loadSlideAnimation(Context mCtx, String slideDirection, int duration, boolean IsIn){
	   Animation anim = null;
	   // An empty direction gives null, and so does any direction other than "left" or "right".
	   // The duration is applied only when an animation was loaded.
	   if("".equals(slideDirection)){
		   return null;
	   }else if("left".equals(slideDirection)){
		   if(IsIn){
			   // The resource is looked up by name in the "drawable" type of the app package. If
			   // no such resource exists, the identifier is 0 and loadAnimation fails.
			   anim = AnimationUtils.loadAnimation(mCtx, mCtx.getResources().getIdentifier("slide_left_out", "drawable", mCtx.getPackageName()));
		   }else{
			   anim = AnimationUtils.loadAnimation(mCtx, mCtx.getResources().getIdentifier("slide_left_in", "drawable", mCtx.getPackageName()));
		   }
	   }else if("right".equals(slideDirection)){
		   if(IsIn){
			   anim = AnimationUtils.loadAnimation(mCtx, mCtx.getResources().getIdentifier("slide_right_out", "drawable", mCtx.getPackageName()));
		   }else{
			   anim = AnimationUtils.loadAnimation(mCtx, mCtx.getResources().getIdentifier("slide_right_in", "drawable", mCtx.getPackageName()));
		   }
	   }
	   if(null != anim){
		   anim.setDuration(duration);
	   }
	   return anim;
   }
   
   public static Drawable createRootSnapshot(MXPBaseActivity activity){
       // The snapshot has the root layout's current size. Before the first layout pass that size
       // is zero, and createBitmap rejects a zero width or height.
       Bitmap b = Bitmap.createBitmap(activity.getRootLayout().getWidth(), activity.getRootLayout().getHeight(), Bitmap.Config.ARGB_8888);
       Canvas c = new Canvas(b);
       activity.getRootLayout().draw(c);
	   return new BitmapDrawable(activity.getResources(), b);
   }
   
   @Override
   public boolean validate(String rootName) {
      // This replaces any loaded document with a new empty one whose only node is a root element
      // named rootName. It returns false only when the builder cannot be configured.
      try {
         mXpathFactory = XPathFactory.newInstance();
         mXpath = mXpathFactory.newXPath();

         mDocBuilderFactory = DocumentBuilderFactory.newInstance();
         mDocBuilder        = mDocBuilderFactory.newDocumentBuilder();
         mDocument          = mDocBuilder.newDocument();
         
         Element tempRoot = mDocument.createElement(rootName);
         mDocument.appendChild(tempRoot);
         return true;

      } catch (ParserConfigurationException e) {
    	 MXPReportHandler.getInstance().reportThrowable(e);
         LogUtil.log(TAG,e);
      }
      return false;
   }
   

   @Override
   public boolean save(String dir, String fileName) {
      // The whole current document is written to dir/fileName with indentation, overwriting an
      // existing file. Both configuration and transform failures are reported and yield false.
      File mFile = new File(dir, fileName);

      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = null;

      try {
         transformer = transformerFactory.newTransformer();
         transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      } catch (TransformerConfigurationException e) {
    	 MXPReportHandler.getInstance().reportThrowable(e);
         LogUtil.log(TAG,e);
         return false;
      }

      DOMSource source = new DOMSource(mDocument);
      StreamResult result = new StreamResult(mFile);
      try {
         transformer.transform(source, result);
      } catch (TransformerException e) {
    	 MXPReportHandler.getInstance().reportThrowable(e);
         LogUtil.log(TAG,e);
         return false;
      }
      return true;
   }

   /**
    * 
    * @param dir
    * @param fileName
    * @param fromAsset whether you wish to load a file from assets or not
    * @return
    */
   @Override
   public boolean load(String dir, String fileName, boolean fromAsset) {
      // Factory, builder and XPath are created lazily, so load works without a prior validate.
      // Objects that already exist are reused.
      if(null == mDocBuilderFactory) {
         mDocBuilderFactory = DocumentBuilderFactory.newInstance();
      }

      if(null == mDocBuilder) {
         try {
            mDocBuilder = mDocBuilderFactory.newDocumentBuilder();
         } catch (ParserConfigurationException e) {
        	MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log(TAG,e);
            return false;
         }
      }
      
      if(null == mXpath) {
         mXpathFactory = XPathFactory.newInstance();
         mXpath        = mXpathFactory.newXPath();
      }

      try {
         if(fromAsset){
        	 AssetManager am = mCtx.getResources().getAssets();
        	 // A null dir or the literal text "null" both mean the asset root, which lists as the
        	 // empty path.
        	 if(null == dir || dir.equals("null"))
        		 dir = "";
        	 String[] files = null;
        	 // The file name must appear directly in this asset directory's listing; an exact,
        	 // case-sensitive match is needed, and subfolders are not searched.
        	 files = am.list(dir);
	         int i = 0;
	         for(i = 0; i < files.length; i++){
	            if(files[i].equals(fileName)){
	            	// a copy in the files directory takes precedence over the bundled asset
	            	File file = new File(mCtx.getFilesDir().getPath() + "/" + dir, fileName);
	            	if(file.exists()){
	            		mDocument = mDocBuilder.parse(new File(mCtx.getFilesDir().getPath() + "/" + dir, fileName));
	            	}else{
		               // An empty dir opens the name alone, because a leading "/" would not
		               // resolve inside assets. The stream stays in mis after the parse and is not
		               // closed here.
		               mis = am.open((dir == null || dir.equals("")) ? fileName : (dir + "/" + fileName));
		               mDocument = mDocBuilder.parse(mis);
	            	}
	               return true;
	            }
	         }
	         // Reaching this point means the loop finished without a match, so i always equals
	         // files.length here.
	         if(i == files.length){
	            LogUtil.log(TAG, "Invalid file path/name");
	            return false;
	         }
         } else {
            // A filesystem load parses dir/fileName directly. A missing file surfaces as an
            // IOException and returns false.
            mDocument = mDocBuilder.parse(new File(dir, fileName));
            return true;
         }
   
      } catch (SAXException e) {
    	MXPReportHandler.getInstance().reportThrowable(e);
         LogUtil.log(TAG,e);
         return false;
      } catch (IOException e) {
    	MXPReportHandler.getInstance().reportThrowable(e);
         LogUtil.log(TAG,e);
         return false;
      }
      return true;
   }

   public boolean hasNode(String xPath) {
      try {
         if(null == mXpath)
            return false;
         // The "//" prefix matches the path anywhere in the document, not only from the root. It
         // returns false before any document has been set up.
         XPathExpression expr = mXpath.compile("//" + xPath);
         NodeList result = (NodeList) expr.evaluate(mDocument, XPathConstants.NODESET);

         if(result.getLength() > 0) {
            return true;
         } else {
            return false;
         }
      } catch (XPathExpressionException e) {
    	 MXPReportHandler.getInstance().reportThrowable(e);
         LogUtil.log(TAG,e);
         return false;
      }
   }

   /*
    * This method retrieves the text value of a NODE, which is only possible
    * if the node only contains its value and does not have any children.
    * For example, This method is able to return the value "Foo" if given
    * the example below. Anything else will return NULL.
    * 
    *    <example>Foo</example>
    * 
    */
   public String getNodeText(String xPath) {
      try {
         if(null == mXpath)
            return null;

         // A value is returned only when exactly one node matches and that node has exactly one
         // child. For example, <a>x</a> gives "x", but <a>x<b/></a> or two <a> nodes give null.
         final XPathExpression expr = mXpath.compile("//"+xPath);

         final NodeList result = (NodeList) expr.evaluate(mDocument, XPathConstants.NODESET);

         if(result.getLength() == 1) {
            final Node n = result.item(0);
            if(n.getChildNodes().getLength() == 1) {
               return n.getTextContent();
            }
         }
      } catch (XPathExpressionException e) {
    	MXPReportHandler.getInstance().reportThrowable(e);
         LogUtil.log(TAG,e);
      }
      return null;
   }


   /*
    * This method will grab all the text values found in a group of child Nodes
    * with the same name and array them together.
    * For example, This method is able to return the values "Happy", "Sad", "Beard"
    * if given the example below.
    * 
    *    <example>
    *      <test1>
    *        <leaf>Happy</leaf>
    *        <leaf>Sad</leaf>
    *        <leaf>Beard</leaf>
    *      </test1>
    *    <example>
    * 
    */
   public String[] getTextValues(String intermediate, String example, String leaf) {
      try {
         if(null == mXpath)
            return null;

         XPathExpression expr;
         // Passing the literal text "null" as intermediate counts as absent, so the path starts at
         // example. Each matching text node adds one entry, in document order.
         if (intermediate!=null && !intermediate.equals("null")) {
        	 expr = mXpath.compile("/" + intermediate + "/" + example + "/" + leaf + "/text()");
         } else {
        	 expr = mXpath.compile("/" + example + "/" + leaf + "/text()");
         }

         final NodeList keys = (NodeList) expr.evaluate(mDocument, XPathConstants.NODESET);

         String[] results = new String[keys.getLength()];
         for (int i = 0; i < results.length; i++) {
            results[i] = keys.item(i).getNodeValue();
         }
         return results;

      } catch (XPathExpressionException e) {
    	 MXPReportHandler.getInstance().reportThrowable(e);
         LogUtil.log(TAG,e);
      }
      return null;
   }

   /**
    * This method will return a NODE's attribute's value. The XPath String
    * must be the path of the node, and the name that of the attribute. If
    * there is no such attribute within the node, then it will return an
    * empty String.
    * 
    * @param xPath - The List of XPath siblings reaching to the {@link Node} that
    *                containing the named attribute
    * @param name - The name of the attribute that needs to be checked
    * @return The value of the {@link Node}'s attribute that was requested
    */
   public String getAttributeValue(String xPath, String name) {
      String result = null;
      try {
         if(null == mXpath)
            return null;

         // When the attribute is missing, the string result is empty rather than null. Null comes
         // back only with no XPath or on a bad expression.
         final XPathExpression expr = mXpath.compile("/" + xPath + "/@" + name);

         result = (String) expr.evaluate(mDocument, XPathConstants.STRING);
      } catch (XPathExpressionException e) {
    	 MXPReportHandler.getInstance().reportThrowable(e);
         LogUtil.log(TAG,e);
      }
      return result;
   }

   /**
    * This method will return a group of Node attributes values that have the
    * same name. The XPath String selects all Nodes that are to have their
    * attributes checked. There should not be any '@' character present in
    * the xPath String if you want this method to work. If there is no
    * attribute found in any of the nodes, this method will return just an
    * empty String[] array.
    * 
    * @param xPath - The List of XPath siblings reaching to the {@link Node}s that
    *                contain the attributes that needs to be checked
    * @param attribute - The name of the attribute that needs to be checked
    * @return A String[] array that contains all the values for each of the associated 
    *         Nodes' attribute.
    */
   public String[] getAttributeValues(String xPath, String attribute) {
      try {
         if(null == mXpath)
            return null;
         
         final XPathExpression expr = mXpath.compile("/" + xPath);
         
         final NodeList list = (NodeList) expr.evaluate(mDocument, XPathConstants.NODESET);
        
         int count = list.getLength();
         
         String[] results;
         NamedNodeMap nnm;
         Node n;

         int count2 = 0;
         
         // The first pass counts matches so the array is sized exactly. For example, three nodes
         // with the attribute on only two of them give a length-2 array. Nodes without attributes
         // (non-elements) return a null map, which the catch-all turns into a null result.
         for (int i = 0; i < count; i++) {
            
            if(list.item(i).getAttributes().getNamedItem(attribute) != null)
                count2++;
            
         }
         
         results = new String[count2];
         
         int resultIdx = 0;
         for (int i = 0; i < count; i++) {
            nnm = list.item(i).getAttributes();
            n = nnm.getNamedItem(attribute);
            if(n != null)
                results[resultIdx++] = n.getNodeValue();
         }
         return results;
         
      } catch(Exception e) {
    	  MXPReportHandler.getInstance().reportThrowable(e);
         LogUtil.log(TAG,e);
         return null;
      }
   }


   /**
    * This path returns a {@link Node} in the documentation. If the XPath
    * cannot find a Node that matches the provided String or something goes
    * wrong in the method, then it would just return NULL.
    * 
    * @param xPath - The path to the desired Node
    * @return the desired {@link Node}
    */
   public Element getElement(String xPath) {
      Element result = null;
      try {
         if(null == mXpath)
            return null;

         final XPathExpression expr = mXpath.compile("/"+xPath);

         // A match that is not an Element, such as an attribute or text node, causes a
         // ClassCastException that this catch does not handle.
         result = (Element) expr.evaluate(mDocument, XPathConstants.NODE);
      } catch (XPathExpressionException e) {
    	 MXPReportHandler.getInstance().reportThrowable(e);
         LogUtil.log(TAG,e);
      }
      return result;
   }

   /**
    * Counts the number of nodes that match the XPath provided. For example,
    * calling this method with 'root' and 'test1' will return the number of 
    * 'test1' nodes directly under 'root'.
    * 
    * @param parent
    * @param example
    * @return
    */
   public int countNodes(String parent, String example) {
      try {
         if(null == mXpath)
            return 0;

         XPathExpression expr;
         // As in getTextValues, the text "null" for parent means the count starts at the document
         // root.
         if (parent!=null && !parent.equals("null")) {
        	expr = mXpath.compile("/" + parent + "/" + example);
         } else {
           expr = mXpath.compile("/" + example);
         }
         
         final NodeList keys = (NodeList) expr.evaluate(mDocument, XPathConstants.NODESET);

         return keys.getLength();

      } catch (XPathExpressionException e) {
    	 MXPReportHandler.getInstance().reportThrowable(e);
         LogUtil.log(TAG,e);
      }
      return 0;
   }

   /**
    * This method returns a {@link Node} within this documentation that
    * matches the XPath provided. If no {@link Node} exists or the {@link XPathExpression}
    * was malformed, then this method returns NULL.
    * 
    * @param xPath - The path to the desired Node
    * @return the desired {@link Node}
    */
   public Node getNode(String xPath) {
      Node node = null;
      try {
         // Unlike the other lookups, this one has no guard for mXpath being unset.
         final XPathExpression expr = mXpath.compile("/" + xPath);
         
         node = (Node) expr.evaluate(mDocument, XPathConstants.NODE);
         
      } catch (XPathExpressionException e) {
    	 MXPReportHandler.getInstance().reportThrowable(e);
         LogUtil.log(TAG,e);
      }
      return node;
   }

   /**
    * This method returns a NodeList which matches the XPath String
    * provided. If this was incorrect or problems occur, NULL will be returned. 
    * 
    * @param xPath The String path used to find the list
    * @return The desired NodeList 
    */
   public NodeList getNodeList(String xPath) {
      try {
         if(null == mXpath)
            return null;

         final XPathExpression expr = mXpath.compile("/"+xPath);

         return (NodeList) expr.evaluate(mDocument, XPathConstants.NODESET);
      } catch (XPathExpressionException e) {
    	 MXPReportHandler.getInstance().reportThrowable(e);
         LogUtil.log(TAG,e);
      }
      return null;
   }

   /**
    * These helpers always return true. DOM errors from the calls below propagate as exceptions
    * rather than a false result.
    */
   public static boolean setElementText(Element e, String value) {
      e.setTextContent(value);
      return true;
   }
   public static boolean appendElement(Element parent, Element child) {
      parent.appendChild(child);
      return true;
   }
   public static boolean setAttributeText(Attr attr, String value) {
      attr.setTextContent(value);
      return true;
   }

   public static boolean addAttribute(Element element, Attr attr) {
      element.setAttributeNode(attr);
      
      return true;
   }

   public boolean removeChildByName(String xpath2Parent, String childName) {
      try {
         if(null == mXpath)
            return false;

         // This expression is used as given, with no "/" prefix. Only the first child with a
         // matching name under the first parent that has one is removed, after which it returns
         // true. It also returns true when nothing matched.
         final XPathExpression expr = mXpath.compile(xpath2Parent);

         NodeList result = (NodeList) expr.evaluate(mDocument, XPathConstants.NODESET);

         for (int parentIdx = 0; parentIdx < result.getLength(); parentIdx++) {
            Node parent = result.item(parentIdx);
            NodeList children = parent.getChildNodes();
            int len = children.getLength();

            // len is read once, but the loop returns right after the first removal, so the
            // shrinking live NodeList is never indexed past its end.
            for (int i = 0; i < len; i++) {
               Node child = children.item(i);

               if (child.getNodeName().equals(childName)) {
                  parent.removeChild(child);
                  return true;
               }
            }
         }

         return true;
      } catch (XPathExpressionException e) {
    	 MXPReportHandler.getInstance().reportThrowable(e);
         LogUtil.log(TAG,e);
         return false;
      }
   }

   /**
    * This works like the XPath variant: it removes only the first matching child, and it also
    * returns true when no child matched.
    */
   private static boolean removeChildByName(Element parent, String childName) {
      try {
         NodeList children = parent.getChildNodes();
         int len = children.getLength();

         for (int i = 0; i < len; i++) {
            Node child = children.item(i);

            if (child.getNodeName().equals(childName)) {
               parent.removeChild(child);
               return true;
            }
         }

         return true;

      } catch (Exception e) {
    	 MXPReportHandler.getInstance().reportThrowable(e);
         LogUtil.log(TAG,e);
         return false;
      }
   }

   public static boolean removeChild(Element parent, Element child) {
      try {
         parent.removeChild(child);
         return true;
      } catch (Exception e) {
    	 MXPReportHandler.getInstance().reportThrowable(e);
         LogUtil.log(TAG,e);
         return false;
      }
   }

   public boolean removeAttribute(String xPathToElement, String attributeName) {
      try {
         if(null == mXpath)
            return false;

         // The path is used without a prefix. When nothing matches, result is null and false is
         // returned.
         final XPathExpression expr = mXpath.compile(xPathToElement);

         final Element result = (Element) expr.evaluate(mDocument, XPathConstants.NODE);

         if(null == result)
            return false;
         result.removeAttribute(attributeName);
         return true;
      } catch (XPathExpressionException e) {
    	 MXPReportHandler.getInstance().reportThrowable(e);
         LogUtil.log(TAG,e);
         return false;
      }
   }

   private static boolean removeAttribute(Element e, String attr) {
      try {
         e.removeAttribute(attr);
         return true;
      } catch (Exception ex) {
    	 MXPReportHandler.getInstance().reportThrowable(ex);
         LogUtil.log(TAG,ex);
         return false;
      }
   }

   public static boolean removeAttributeNode(Element e, Attr attr) {
      try {
         e.removeAttributeNode(attr);

         return true;
      } catch (Exception ex) {
    	 MXPReportHandler.getInstance().reportThrowable(ex);
         LogUtil.log(TAG,ex);
         return false;
      }
   }
   
   public String getRootName() {
	   // The first child of the document is taken as the root. A leading comment or processing
	   // instruction would be named instead.
	   return mDocument.getFirstChild().getNodeName();
   }
   
   public ArrayList<Node> getElementChildren(String xPath) {
	   ArrayList<Node> elementChildren = new ArrayList<Node>();
	   // Only element children are kept; text, whitespace and comment nodes are skipped. A path
	   // that matches nothing makes well null.
	   Node well = (null == mXpath) ? null : getNode(xPath);
	   if(null == well)
		   return elementChildren;
	   NodeList listChildren = well.getChildNodes();
	   for(int i = 0; i < listChildren.getLength(); i++) {
		   if(listChildren.item(i).getNodeType() == Element.ELEMENT_NODE) {
			   elementChildren.add(listChildren.item(i));
		   }
	   }
	   return elementChildren;
   }

}
