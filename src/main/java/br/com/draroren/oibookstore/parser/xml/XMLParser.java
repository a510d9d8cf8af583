package br.com.draroren.oibookstore.parser.xml;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base of the XML parsers: reads an XML file as text and builds its DOM representation.
 * The DOM is not namespace aware, so elements are looked up by their qualified names
 * (e.g. "dc:title"), and external DTDs are never fetched.
 */
public class XMLParser {
    /** Logging tag. */
    private static final String TAG = "XMLParser";

    /** Encoding of the XML files. */
    private static final String FILE_ENCODING = "UTF-8";

    /** Resolves every external entity (e.g. the NCX DTD) to an empty text, so nothing is fetched. */
    private static final EntityResolver EMPTY_ENTITY_RESOLVER = new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }
    };

    /**
     * Reads the whole content of an XML file.
     * 
     * @param file The XML file.
     * @return The file's text, or null if it could not be read.
     */
    public String parse(File file) {
        String result = null;
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), FILE_ENCODING));
            final StringBuilder stb = new StringBuilder();
            final char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                stb.append(buffer, 0, read);
            }
            result = stb.toString();
        } catch (final IOException ioe) {
            Log.e(TAG, "DBG - Error reading the XML file " + file, ioe);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException ioe) {
                    Log.e(TAG, "DBG - Error closing the XML file.", ioe);
                }
            }
        }

        return result;
    }

    /**
     * Builds the DOM representation of an XML text.
     * 
     * @param xml The XML text.
     * @return The DOM document, or null if the text is null or not valid XML.
     */
    public Document getDomElement(String xml) {
        Document doc = null;

        if (xml != null) {
            try {
                final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(false);
                dbf.setValidating(false);
                final DocumentBuilder db = dbf.newDocumentBuilder();
                db.setEntityResolver(EMPTY_ENTITY_RESOLVER);
                doc = db.parse(new InputSource(new StringReader(xml)));
            } catch (final ParserConfigurationException pce) {
                Log.e(TAG, "DBG - Error creating the XML parser.", pce);
            } catch (final SAXException saxe) {
                Log.e(TAG, "DBG - Error parsing the XML.", saxe);
            } catch (final IOException ioe) {
                Log.e(TAG, "DBG - Error reading the XML.", ioe);
            }
        }

        return doc;
    }
}
