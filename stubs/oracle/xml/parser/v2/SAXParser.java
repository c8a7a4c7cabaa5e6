/*
 * Stand-in for the vendor's XML parser, which no registry serves: the JDK's SAX parser does the work.
 */
package oracle.xml.parser.v2;

import java.io.*;

import javax.xml.parsers.*;

import org.xml.sax.*;
import org.xml.sax.helpers.XMLFilterImpl;

public class SAXParser extends XMLFilterImpl {

    private final StringBuilder m_Text = new StringBuilder();

    private boolean m_PreserveWhitespace = true;

    private boolean m_SecureProcessing;

    public void setPreserveWhitespace(boolean preserveWhitespace) {
        m_PreserveWhitespace = preserveWhitespace;
    }

    public void setSecureProcessing() {
        m_SecureProcessing = true;
    }

    public void parse(InputStream in) throws IOException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", m_SecureProcessing);
            setParent(factory.newSAXParser().getXMLReader());
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        parse(new InputSource(in));
    }

    public void characters(char[] ch, int start, int length) {
        m_Text.append(ch, start, length);
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        passText();
        super.startElement(uri, localName, qName, attributes);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        passText();
        super.endElement(uri, localName, qName);
    }

    // With whitespace not preserved, whitespace-only text is not passed on.
    private void passText() throws SAXException {
        if ((m_PreserveWhitespace ? m_Text : m_Text.toString().trim()).length() > 0) {
            super.characters(m_Text.toString().toCharArray(), 0, m_Text.length());
        }
        m_Text.setLength(0);
    }
}
