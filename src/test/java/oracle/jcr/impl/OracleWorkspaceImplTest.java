/*
 * Exercises the workspace through a new session for each test, since JUnit builds a fresh instance
 * per test method. The helpers import XML under the root, read a property as a string, and assert
 * an exception's exact class. The cases cover commit and rollback, logout, copy, move and clone
 * with their failures, XML import, parser settings and namespace lookups.
 */
package oracle.jcr.impl;

import static org.junit.Assert.*;

import java.io.*;

import javax.jcr.*;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.xml.sax.*;

public class OracleWorkspaceImplTest {

    private final OracleSessionImpl m_Session = new OracleSessionImpl();

    private final OracleWorkspaceImpl m_Workspace = m_Session.getWorkspace();

    private void importXml(String xml) throws Exception {
        m_Workspace.importXML("/", new ByteArrayInputStream(xml.getBytes()), 0);
    }

    private String value(String path) throws Exception {
        return ((Property) m_Session.getItem(path)).getString();
    }

    private static void fails(Class<?> type, ThrowingRunnable call) {
        // Comparing getClass makes the check exact: a PathNotFoundException would not pass where a
        // plain RepositoryException is expected.
        assertEquals(type, assertThrows(Throwable.class, call).getClass());
    }

    @Test
    public void commitAndRollback() throws Exception {
        importXml("<a/>");
        // Nothing has been committed since the session was made, so rollback is expected to drop
        // the imported /a.
        m_Workspace.rollback();
        assertFalse(m_Session.itemExists("/a"));
        importXml("<a x='1'/>");
        m_Workspace.commit();
        m_Workspace.rollback();
        assertEquals("1", value("/a/x"));
        fails(PathNotFoundException.class, () -> m_Session.getItem("/a/y"));
    }

    @Test(expected = IllegalStateException.class)
    public void logoutEndsWorkspaceCalls() {
        m_Session.logout();
        m_Workspace.getName();
    }

    @Test
    public void copyAndCopyFromWorkspace() throws Exception {
        importXml("<a><b t='1'><c/></b></a>");
        m_Workspace.copy("/a/b", "/c");
        // The source workspace named "" is accepted, and "/a[1]/b" reaches the same node as
        // "/a/b".
        m_Workspace.copy("", "/a[1]/b", "/a/d");
        assertEquals("11", value("/a/d/t") + value("/a/b/t"));
        assertTrue(m_Session.itemExists("/c/c"));
    }

    @Test
    public void moveAndClone() throws Exception {
        importXml("<a><b t='1'/></a>");
        m_Workspace.move("/a/b", "/c");
        m_Workspace.clone("", "/c", "/a/d", true);
        assertEquals("1", value("/a/d/t"));
        // After moving /a/b to /c and cloning /c with removeExisting true, neither the old /a/b
        // nor /c is expected to remain.
        assertFalse(m_Session.itemExists("/a/b") || m_Session.itemExists("/c"));
    }

    @Test
    public void copyMoveAndCloneErrors() throws Exception {
        importXml("<a><b/></a>");
        fails(ItemExistsException.class, () -> m_Workspace.copy("/a", "/a/b"));
        fails(PathNotFoundException.class, () -> m_Workspace.move("/x", "/y"));
        fails(PathNotFoundException.class, () -> m_Workspace.copy("/a", "/x/y"));
        // The parent /a/b exists and /a/b/c is free, so only the destination lying below the
        // source is left to fail, with a plain RepositoryException.
        fails(RepositoryException.class, () -> m_Workspace.move("/a", "/a/b/c"));
        fails(ConstraintViolationException.class, () -> m_Workspace.copy("/a/jcr:x", "/c"));
        // A ".." segment is expected to be refused with ConstraintViolationException, not
        // resolved.
        fails(ConstraintViolationException.class, () -> m_Workspace.move("/a", "/a/../c"));
        fails(RepositoryException.class, () -> m_Workspace.copy("/a", "/c[2]"));
        fails(IllegalArgumentException.class, () -> m_Workspace.copy("/a", "/"));
        fails(RepositoryException.class, () -> m_Workspace.copy("a", "/c"));
        // The empty segment between the two slashes fails path validation.
        fails(RepositoryException.class, () -> m_Workspace.move("/a//b", "/c"));
        fails(NamespaceException.class, () -> m_Workspace.copy("/a", "/x:c"));
        fails(NoSuchWorkspaceException.class, () -> m_Workspace.copy("x", "/a", "/c"));
        // Cloning within one workspace without removeExisting is expected to fail with
        // ItemExistsException, even though /c is free.
        fails(ItemExistsException.class, () -> m_Workspace.clone("", "/a", "/c", false));
    }

    @Test
    public void importXmlAndItsErrors() throws Exception {
        importXml("<a b='1'><c>d</c></a>");
        assertEquals("1", value("/a/b"));
        assertEquals("d", value("/a/c/jcr:xmltext/jcr:xmlcharacters"));
        fails(RepositoryException.class, () -> importXml("<x>"));
        fails(ItemExistsException.class, () -> importXml("<a/>"));
        // The parent path is expected to be checked before the null stream is touched.
        fails(PathNotFoundException.class, () -> m_Workspace.importXML("/a/b", null, 0));
    }

    @Test
    public void importContentHandler() throws Exception {
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(m_Workspace.getImportContentHandler("/", 0));
        reader.parse(new InputSource(new StringReader("<a>\n <b>x &amp; y</b>\n</a>")));
        assertEquals("x & y", value("/a/b/jcr:xmltext/jcr:xmlcharacters"));
        // The only text directly inside a is whitespace, which the importer drops, so /a gets no
        // jcr:xmltext. The text in b arrives with its entity decoded.
        assertFalse(m_Session.itemExists("/a/jcr:xmltext"));
    }

    @Test
    public void entityResolverAndSecureParsing() throws Exception {
        // The resolver supplies a DTD that gives attribute b the default '1', so the parsed
        // element a carries b=1.
        m_Workspace.setEntityResolver((publicId, systemId) ->
                new InputSource(new StringReader("<!ATTLIST a b CDATA '1'>")));
        importXml("<!DOCTYPE a SYSTEM 'a.dtd'><a/>");
        assertEquals("1", value("/a/b"));
        m_Workspace.setEntityResolver(null);
        importXml("<!DOCTYPE b SYSTEM 'b.dtd'><b/>");
        m_Workspace.setSecureParsing(true);
        // Secure parsing makes any DOCTYPE an error, while a document without one still imports.
        fails(RepositoryException.class, () -> importXml("<!DOCTYPE c><c/>"));
        importXml("<c/>");
    }

    @Test
    public void namespaceLookups() throws Exception {
        NamespaceRegistry registry = m_Workspace.getNamespaceRegistry();
        assertEquals("jcr", registry.getPrefix(registry.getURI("jcr")));
        assertEquals("http://www.jcp.org/jcr/nt/1.0", m_Session.getNamespaceURI("nt"));
        fails(NamespaceException.class, () -> registry.getURI("x"));
    }
}
