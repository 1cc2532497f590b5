package com.tencent.ads.utility;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Simple paths into a DOM: "/root/a/b" names the elements from the root down; a first step names
 * the node itself. A step ending in "[*]" matches all its elements, as every step does.
 */
public class XmlUtils {

	/** The trimmed text of the first element at the path, or null when there is none. */
	public static String getText(Document doc, String path) {
		return getNodeText(doc, path);
	}

	public static String getNodeText(Node node, String path) {
		ArrayList<Node> nodes = getNodeList(node, path);
		return nodes.isEmpty() ? null : nodes.get(0).getTextContent().trim();
	}

	public static ArrayList<String> getTextList(Node node, String path) {
		ArrayList<String> texts = new ArrayList<String>();
		for (Node found : getNodeList(node, path)) {
			texts.add(found.getTextContent().trim());
		}
		return texts;
	}

	/** All elements at the path; empty, never null, when there is none. */
	public static ArrayList<Node> getNodeList(Node node, String path) {
		// Drops a leading "/" and every "[*]": "/root/a[*]/b" becomes the steps root, a, b. An
		// empty path gives one empty step, which matches nothing.
		String[] steps = path.replaceFirst("^/", "").replace("[*]", "").split("/");
		ArrayList<Node> found = new ArrayList<Node>();
		// A Document matches its root element, so a path's first step names the root, not the
		// document.
		Node self = node instanceof Document ? ((Document) node).getDocumentElement() : node;
		if (self != null && steps[0].equals(self.getNodeName())) {
			found.add(self);
		}
		// Each later step keeps the matching element children of every node found so far, in
		// document order. Once a step finds nothing, the result stays empty.
		for (int i = 1; i < steps.length; i++) {
			ArrayList<Node> next = new ArrayList<Node>();
			for (Node parent : found) {
				for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child.getNodeType() == Node.ELEMENT_NODE && steps[i].equals(child.getNodeName())) {
						next.add(child);
					}
				}
			}
			found = next;
		}
		return found;
	}
}
