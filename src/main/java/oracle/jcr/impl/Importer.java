/*
 * Moves a cursor node through the tree as SAX events arrive. On startElement it flushes pending
 * text to the cursor, adds a child named by the element's qualified name, and steps into it. On
 * endElement it flushes text again and steps back to the parent. The node it is created with is
 * where the cursor starts.
 */
package oracle.jcr.impl;

import javax.jcr.*;

import org.xml.sax.*;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Imports document view XML: an element is a node, an attribute a property, text a jcr:xmltext node.
 */
class Importer extends DefaultHandler {

    private Node m_Node;

    /**
     * Text is buffered across calls because a parser may split one run of text into several
     * characters callbacks, as with the "&amp;" entity in the tests.
     */
    private final StringBuilder m_Text = new StringBuilder();

    private Importer(OracleNode parent) {
        m_Node = parent;
    }

    // No node is referenceable: uuidBehavior has nothing to act on.
    static ContentHandler getContentHandler(OracleNode parent, int uuidBehavior, boolean workspaceImport) {
        return new Importer(parent);
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        try {
            addText();
            m_Node = m_Node.addNode(qName);
            for (int i = 0; i < attributes.getLength(); i++) {
                m_Node.setProperty(attributes.getQName(i), attributes.getValue(i));
            }
        } catch (RepositoryException e) {
            throw new SAXException(e);
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        try {
            addText();
            m_Node = m_Node.getParent();
        } catch (RepositoryException e) {
            throw new SAXException(e);
        }
    }

    public void characters(char[] ch, int start, int length) {
        m_Text.append(ch, start, length);
    }

    private void addText() throws RepositoryException {
        // Whitespace-only text, such as the newline and indent between tags, is dropped, but kept
        // text is stored untrimmed.
        if (m_Text.toString().trim().length() > 0) {
            m_Node.addNode("jcr:xmltext").setProperty("jcr:xmlcharacters", m_Text.toString());
        }
        m_Text.setLength(0);
    }
}
