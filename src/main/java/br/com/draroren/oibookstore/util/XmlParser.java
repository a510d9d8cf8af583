package br.com.draroren.oibookstore.util;

import br.com.draroren.oibookstore.parser.xml.XMLParser;

/**
 * Base of the utility XML parsers (e.g. {@link XmlParserACSM}). It reads and builds the DOM of
 * an XML file the same way as {@link XMLParser}: {@link #parse(java.io.File)} gives the file's
 * text and {@link #getDomElement(String)} its non namespace aware DOM.
 */
public class XmlParser extends XMLParser {
}
