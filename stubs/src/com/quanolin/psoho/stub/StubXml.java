/*
 * Part of the server stand-in (stubs/): a stand-in for the app's own server, which cannot be had.
 * Not app code. XML helpers for the stand-in's data files (the app's XML formats).
 */
package com.quanolin.psoho.stub;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** Reads and writes the attribute-only XML files the app exchanges with its server. */
final class StubXml {

	static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	private static final Pattern ATTR = Pattern.compile("([\\w:.-]+)\\s*=\\s*\"([^\"]*)\"");

	private StubXml() {
	}

	/** Parses a well-formed file of the stand-in's own data. */
	static Document load(Path file) throws Exception {
		return parse(Files.readAllBytes(file));
	}

	static Document parse(byte[] bytes) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setExpandEntityReferences(false);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
	}

	static Document newDocument(String rootTag) throws Exception {
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		d.appendChild(d.createElement(rootTag));
		return d;
	}

	static void save(Document d, Path file) throws Exception {
		Files.createDirectories(file.getParent());
		Files.write(file, write(d.getDocumentElement()).getBytes(StandardCharsets.UTF_8));
	}

	/** Compact text: no whitespace between elements (the app's control loader reads every child node). */
	static String write(Element root) {
		StringBuilder sb = new StringBuilder(HEADER);
		writeElement(root, sb);
		return sb.toString();
	}

	private static void writeElement(Element e, StringBuilder sb) {
		sb.append('<').append(e.getTagName());
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			sb.append(' ').append(attrs.item(i).getNodeName()).append("=\"").append(esc(attrs.item(i).getNodeValue())).append('"');
		}
		List<Element> kids = children(e, null);
		if (kids.isEmpty()) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		for (Element k : kids) {
			writeElement(k, sb);
		}
		sb.append("</").append(e.getTagName()).append('>');
	}

	/** Attribute escaping; line breaks kept as character references (a password hash ends with one). */
	static String esc(String v) {
		StringBuilder sb = new StringBuilder(v.length() + 8);
		for (char c : v.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\n': sb.append("&#10;"); break;
			case '\r': sb.append("&#13;"); break;
			case '\t': sb.append("&#9;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Direct child elements, all or of one tag (case-insensitive). */
	static List<Element> children(Element parent, String tag) {
		List<Element> out = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag == null || ((Element) n).getTagName().equalsIgnoreCase(tag))) {
				out.add((Element) n);
			}
		}
		return out;
	}

	static Element child(Element parent, String tag, String attr, String value) {
		for (Element e : children(parent, tag)) {
			if (value.equals(e.getAttribute(attr))) {
				return e;
			}
		}
		return null;
	}

	/** Adds or updates the child whose key attribute matches; returns it. */
	static Element upsert(Element parent, String tag, String keyAttr, Map<String, String> values) {
		String key = values.getOrDefault(keyAttr, "");
		Element e = child(parent, tag, keyAttr, key);
		if (e == null) {
			e = parent.getOwnerDocument().createElement(tag);
			parent.appendChild(e);
		}
		for (Map.Entry<String, String> v : values.entrySet()) {
			e.setAttribute(v.getKey(), v.getValue());
		}
		return e;
	}

	/** Lower-cased attributes of an element. */
	static Map<String, String> attrs(Element e) {
		Map<String, String> m = new LinkedHashMap<>();
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++) {
			m.put(a.item(i).getNodeName().toLowerCase(), a.item(i).getNodeValue());
		}
		return m;
	}

	/**
	 * Records of one tag from a file the device wrote. The app writes attribute values without
	 * escaping them (only '&'), so this reads by pattern, not with a strict parser; the app's
	 * "null" for an empty column becomes "".
	 */
	static List<Map<String, String>> records(String text, String tag) {
		List<Map<String, String>> out = new ArrayList<>();
		Pattern p = Pattern.compile("<" + Pattern.quote(tag) + "((?:\\s+[\\w:.-]+\\s*=\\s*\"[^\"]*\")*)\\s*/?>", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(text);
		while (m.find()) {
			Map<String, String> rec = new LinkedHashMap<>();
			Matcher a = ATTR.matcher(m.group(1));
			while (a.find()) {
				String v = unescape(a.group(2));
				rec.put(a.group(1).toLowerCase(), v.equals("null") ? "" : v);
			}
			out.add(rec);
		}
		return out;
	}

	static String unescape(String v) {
		if (v.indexOf('&') < 0) {
			return v;
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < v.length()) {
			char c = v.charAt(i);
			int semi = c == '&' ? v.indexOf(';', i) : -1;
			if (semi > i && semi - i <= 10) {
				String ent = v.substring(i + 1, semi);
				String rep = null;
				if (ent.equals("amp")) rep = "&";
				else if (ent.equals("lt")) rep = "<";
				else if (ent.equals("gt")) rep = ">";
				else if (ent.equals("quot")) rep = "\"";
				else if (ent.equals("apos")) rep = "'";
				else if (ent.startsWith("#x") || ent.startsWith("#X")) rep = codePoint(ent.substring(2), 16);
				else if (ent.startsWith("#")) rep = codePoint(ent.substring(1), 10);
				if (rep != null) {
					sb.append(rep);
					i = semi + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private static String codePoint(String digits, int radix) {
		try {
			return new String(Character.toChars(Integer.parseInt(digits, radix)));
		} catch (RuntimeException e) {
			return null;
		}
	}
}
