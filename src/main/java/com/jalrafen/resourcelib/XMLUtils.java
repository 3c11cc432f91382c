/*
 * Reads values out of DOM elements for the catalog parser: the text of a tag, a delimited list,
 * and link data with its attributes. Both element lookups search all descendants and use the first
 * match in document order.
 */
package com.jalrafen.resourcelib;

import com.jalrafen.resourcelib.ExternalResource.ContentLink;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {
	/**
	 * Returns the node value of the first child of the first matching descendant, e.g. <Id>42</Id>
	 * gives "42", or "" when the tag is missing or empty. If that first child is an element, its
	 * node value is null.
	 */
	public static String getTagValue(String sTag, Element eElement) {
		NodeList nlList = eElement.getElementsByTagName(sTag);
		if (nlList != null) {
			Node nValue = (Node) nlList.item(0);
			if (nValue != null) {
				NodeList nValueList = nValue.getChildNodes();
				if (nValueList != null && nValueList.getLength() > 0) {
					Node nValueFinal = (Node) nValueList.item(0);
					return nValueFinal.getNodeValue();
				}
			}
		}
		return "";
	}
	
	/**
	 * Splits without trimming, so "a, b" gives "a" and " b"; empty input gives a list holding one
	 * empty string.
	 */
	public static ArrayList<String> getStringArrayFromList(String delimitedList) {
		String[] stringArray = delimitedList.split("[,;]");
		ArrayList<String> categoryList = new ArrayList<String>();
		Collections.addAll(categoryList, stringArray);
		return categoryList;
	} 

	/**
	 * Fills cLink from the first non-text child of the first label element: that child's first
	 * child value becomes the download link, and type, size and length attributes are copied when
	 * present. Returns null when no such child exists or any exception is thrown, such as a
	 * non-numeric size; fields set before the failure stay on cLink.
	 */
	public static ContentLink getContent(ContentLink cLink, String label, Element sectionElement) {
		try {
			NodeList comment = sectionElement.getElementsByTagName(label);
			if (comment != null && comment.getLength() > 0) {
				NodeList childComments = comment.item(0).getChildNodes();
				for (int j = 0 ; j < childComments.getLength(); j++) {
					Node child = childComments.item(j);
					if (child != null && Node.TEXT_NODE != child.getNodeType()) {
						Node url = child.getChildNodes().item(0);
						cLink.setDownloadLink(url.getNodeValue());
						Node type = child.getAttributes().getNamedItem("type");
						if (type != null) { cLink.setMimeType(type.getNodeValue()); }
						Node size = child.getAttributes().getNamedItem("size");
						if (size != null) { cLink.setSize( Integer.parseInt(size.getNodeValue()) ); }
						Node length = child.getAttributes().getNamedItem("length");
						if (length != null) { cLink.setLength(length.getNodeValue()); }
						return cLink;
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
