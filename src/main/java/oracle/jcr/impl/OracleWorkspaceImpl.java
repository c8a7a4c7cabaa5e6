/*
 * Adapts one session to the JCR Workspace contract, exposing a single unnamed workspace backed by
 * the session's persistence manager. Copy and move parse both paths against the session and reject
 * namespace-qualified, "." or ".." segments and an empty or indexed destination, then pass the
 * checked paths to the persistence manager. The cross-workspace copy and clone accept only the
 * empty workspace name and delegate to copy and move. XML import resolves the parent node,
 * configures a SAX parser from the secure-parsing flag and entity resolver set beforehand, feeds
 * an Importer content handler, and unwraps repository or I/O errors. Most calls check the session
 * connection first; versioning and observation are rejected.
 */
package oracle.jcr.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.jcr.AccessDeniedException;
import javax.jcr.InvalidItemStateException;
import javax.jcr.InvalidSerializedDataException;
import javax.jcr.Item;
import javax.jcr.ItemExistsException;
import javax.jcr.NamespaceRegistry;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.nodetype.NodeTypeManager;
import javax.jcr.observation.ObservationManager;
import javax.jcr.query.QueryManager;
import javax.jcr.version.Version;
import javax.jcr.version.VersionException;

import oracle.jcr.OracleWorkspace;
import oracle.jcr.impl.nodetype.OracleNodeTypeManagerImpl;
import oracle.jcr.impl.query.OracleQueryManager;
import oracle.xml.parser.v2.SAXParser;

import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * OracleWorkspace implementation.
 */
public class OracleWorkspaceImpl implements OracleWorkspace {

    /**
     * Owning session; nearly every method checks its connection and writes through its persistence
     * manager.
     */
    private final OracleSessionImpl m_Session;

    /**
     * Created once in the constructor, so getNamespaceRegistry returns the same instance on every
     * call.
     */
    private final OracleNamespaceRegistryImpl m_NamespaceRegistry;

    /**
     * Returned by both getNodeTypeManager and getOracleNodeTypeManager, so both hand out one
     * shared object.
     */
    private final OracleNodeTypeManagerImpl m_NodeTypeManager;
    
    /**
     * Read only by importXML, where true enables the parser's secure processing;
     * getImportContentHandler ignores it.
     */
    private boolean isSecure = false;
    
    /**
     * Used only by importXML; while null, importXML installs a resolver that answers every entity
     * with empty content.
     */
    private EntityResolver entResolver = null;

    /**
     * Package constructor
     */
    protected OracleWorkspaceImpl(OracleSessionImpl session) {
        // This check runs only when assertions are enabled.
        assert session != null;

        m_Session = session;
        // Both helpers are bound to the same session as this workspace.
        m_NamespaceRegistry = new OracleNamespaceRegistryImpl(session);
        m_NodeTypeManager = new OracleNodeTypeManagerImpl(session);
    }

    // ---------------------------------------------------- Workspace interface

    public Session getSession() {
        m_Session.verifyConnected();
        return m_Session;
    }

    public String getName() {
        m_Session.verifyConnected();
        // The only workspace is unnamed; this empty name matches the single entry from
        // getAccessibleWorkspaceNames and the only name the cross-workspace copy and clone accept.
        return "";
    }

    public void copy(String srcAbsPath, String destAbsPath)
            throws ConstraintViolationException,
            VersionException,
            AccessDeniedException,
            PathNotFoundException,
            ItemExistsException,
            LockException,
            RepositoryException {

        m_Session.verifyConnected();

        // Null checks come before parsing, so a missing argument surfaces as a
        // NullPointerException naming the parameter rather than a failure inside Path.
        if (srcAbsPath == null) {
            throw new NullPointerException("srcAbsPath");
        }
        if (destAbsPath == null) {
            throw new NullPointerException("destAbsPath");
        }

        Path srcPath = Path.createAbsolutePath(srcAbsPath, m_Session);
        srcPath.validate();

        // The source is fully checked before the destination is parsed, so a bad source is
        // reported even when the destination is also bad.
        if (srcPath.hasNamespaceQualifiedSegments()) {
            // copying non-hierarchy nodes currently not supported
            throw ExceptionFactory.constraintViolation(
                        "Unable to copy " + srcAbsPath + " to " + destAbsPath + " (copying non-hierarchy nodes not supported)");
        }

        if (srcPath.hasNonQNameSegments()) {
            // "." and ".." segments not currently allowed in srcAbsPath
            throw ExceptionFactory.constraintViolation(
                    "srcAbsPath must not contain . and .. segments");
        }

        Path destPath = Path.createAbsolutePath(destAbsPath, m_Session);
        destPath.validate();

        if (destPath.hasNamespaceQualifiedSegments()) {
            // copying to non-hierarchy nodes currently not supported
            throw ExceptionFactory.constraintViolation(
                        "Unable to copy " + srcAbsPath + " to " + destAbsPath);
        }

        // For example "/" has no segments; rejecting it here keeps the subPath(size - 1) call
        // below from receiving -1.
        if (destPath.size() == 0) {
            // path must have one or more segments
            throw new IllegalArgumentException(
                    "Invalid path: " + destAbsPath + " (must have one or more segments)");
        }

        // make sure last segment does not have index specifier
        Path.Segment lastSegment = destPath.subPath(
                destPath.size() - 1).firstSegment();
        // Example: "/a/b" has last segment b and passes; "/a/b[2]" has an explicit index and fails
        // with a RepositoryException, not a constraint violation; a trailing "." or ".." fails the
        // instanceof test here, before the general segment check below.
        if (!(lastSegment instanceof Path.QNameSegment)
                || ((Path.QNameSegment) lastSegment).isExplicitIndex()) {
            throw ExceptionFactory.repository(
                    "Invalid path: " + destAbsPath + " (last segment must be a unindexed QName)");
        }

        if (destPath.hasNonQNameSegments()) {
            // "." and ".." segments not currently allowed in destAbsPath
            throw ExceptionFactory.constraintViolation(
                    "destAbsPath must not contain . and .. segments");
        }

        // Reached only after both paths pass every check.
        m_Session.getPersistenceManager().copyResource(srcPath, destPath);
    }

    public void copy(String srcWorkspace,
                     String srcAbsPath,
                     String destAbsPath)
            throws NoSuchWorkspaceException,
            ConstraintViolationException,
            VersionException,
            AccessDeniedException,
            PathNotFoundException,
            ItemExistsException,
            LockException,
            RepositoryException {

        m_Session.verifyConnected();

        if (srcWorkspace == null) {
            throw new NullPointerException("srcWorkspace");
        }

        // Any non-empty name is unknown because only one workspace exists; the empty name falls
        // through to copy within this workspace, which repeats the connection check.
        if (srcWorkspace.length() != 0) {
            throw ExceptionFactory.noSuchWorkspace(srcWorkspace);
        }

        copy(srcAbsPath, destAbsPath);
    }

    public void clone(String srcWorkspace,
                      String srcAbsPath,
                      String destAbsPath,
                      boolean removeExisting)
            throws NoSuchWorkspaceException,
            ConstraintViolationException,
            VersionException,
            AccessDeniedException,
            PathNotFoundException,
            ItemExistsException,
            LockException,
            RepositoryException {

        m_Session.verifyConnected();

        if (srcWorkspace == null) {
            throw new NullPointerException("srcWorkspace");
        }

        if (srcWorkspace.length() != 0) {
            throw ExceptionFactory.noSuchWorkspace(srcWorkspace);
        }
 
        // With removeExisting false the call always fails with ItemExistsException naming the
        // source path, before any path is parsed.
        if (!removeExisting) {
            throw ExceptionFactory.itemExists(srcAbsPath);
        }

        // Delegates to move, so clone gets exactly move's path checks and its moveResource call.
        move(srcAbsPath, destAbsPath);
    }

    public void move(String srcAbsPath, String destAbsPath)
            throws ConstraintViolationException,
            VersionException,
            AccessDeniedException,
            PathNotFoundException,
            ItemExistsException,
            LockException,
            RepositoryException {

        m_Session.verifyConnected();

        if (srcAbsPath == null) {
            throw new NullPointerException("srcAbsPath");
        }
        if (destAbsPath == null) {
            throw new NullPointerException("destAbsPath");
        }

        // Same check sequence as copy; changes to the path rules need to be kept in step with
        // copy.
        Path srcPath = Path.createAbsolutePath(srcAbsPath, m_Session);
        srcPath.validate();

        if (srcPath.hasNamespaceQualifiedSegments()) {
            // moving non-hierarchy nodes currently not supported
            throw ExceptionFactory.constraintViolation(
                        "Unable to move " + srcAbsPath + " to " + destAbsPath + " (moving non-hierarchy nodes not supported)");
        }

        if (srcPath.hasNonQNameSegments()) {
            // "." and ".." segments not currently allowed in srcAbsPath
            throw ExceptionFactory.constraintViolation(
                    "srcAbsPath must not contain . and .. segments");
        }

        Path destPath = Path.createAbsolutePath(destAbsPath, m_Session);
        destPath.validate();

        if (destPath.hasNamespaceQualifiedSegments()) {
            // moving to non-hierarchy nodes currently not supported
            throw ExceptionFactory.constraintViolation(
                        "Unable to move " + srcAbsPath + " to " + destAbsPath);
        }

        if (destPath.size() == 0) {
            // path must have one or more segments
            throw new IllegalArgumentException(
                    "Invalid path: " + destAbsPath + " (must have one or more segments)");
        }

        // make sure last segment does not have index specifier
        Path.Segment lastSegment = destPath.subPath(
                destPath.size() - 1).firstSegment();
        if (!(lastSegment instanceof Path.QNameSegment)
                || ((Path.QNameSegment) lastSegment).isExplicitIndex()) {
            throw ExceptionFactory.repository(
                    "Invalid path: " + destAbsPath + " (last segment must be a unindexed QName)");
        }

        if (destPath.hasNonQNameSegments()) {
            // "." and ".." segments not currently allowed in destAbsPath
            throw ExceptionFactory.constraintViolation(
                    "destAbsPath must not contain . and .. segments");
        }

        m_Session.getPersistenceManager().moveResource(srcPath, destPath);
    }

    public void restore(Version[] versions, boolean removeExisting)
            throws ItemExistsException,
            UnsupportedRepositoryOperationException,
            VersionException,
            LockException,
            InvalidItemStateException,
            RepositoryException {

        // The connection is checked first, so a disconnected session reports that instead of the
        // unsupported operation.
        m_Session.verifyConnected();

        // we do not support versioning
        throw ExceptionFactory.unsupportedRepositoryOperation();
    }

    public QueryManager getQueryManager()
            throws RepositoryException {

        m_Session.verifyConnected();

        // Unlike the registry and node type manager, a new query manager is created on each call.
        return new OracleQueryManager(m_Session);
    }

    @Override
    public NamespaceRegistry getNamespaceRegistry()
            throws RepositoryException {

        m_Session.verifyConnected();

        return m_NamespaceRegistry;
    }

    @Override
    public NodeTypeManager getNodeTypeManager()
            throws RepositoryException {

        m_Session.verifyConnected();

        return m_NodeTypeManager;

    }

    public ObservationManager getObservationManager()
            throws UnsupportedRepositoryOperationException,
            RepositoryException {

        m_Session.verifyConnected();

        // we do not support observation
        throw ExceptionFactory.unsupportedRepositoryOperation();
    }

    public String[] getAccessibleWorkspaceNames()
            throws RepositoryException {

        m_Session.verifyConnected();

        // only the default workspace exists
        return new String[] { "" };
    }

    public ContentHandler getImportContentHandler(String parentAbsPath, int uuidBehavior)
            throws PathNotFoundException,
            ConstraintViolationException,
            VersionException,
            LockException,
            AccessDeniedException,
            RepositoryException {

        m_Session.verifyConnected();

        if (parentAbsPath == null) {
            throw new NullPointerException("parentAbsPath");
        }

        // A property at this path fails the Node test and is reported as path-not-found.
        Item parent = m_Session.getItem(parentAbsPath);
        if (!(parent instanceof Node)) {
            throw ExceptionFactory.pathNotFound(parentAbsPath);
        }

        // The caller drives SAX events into the returned handler; the secure-parsing flag and
        // entity resolver are not consulted here, and the cast relies on the session's nodes being
        // OracleNode instances.
        return Importer.getContentHandler((OracleNode) parent, uuidBehavior, true);
    }

    /**
     * Takes effect on later importXML calls and stays set for every import on this workspace until
     * changed.
     */
    public void setSecureParsing(boolean isSecure)
    {
        this.isSecure = isSecure;
    }
    
    /**
     * Passing null restores the default empty-content resolver for later imports.
     */
    public void setEntityResolver(EntityResolver er)
    {
        entResolver = er;
    }
    
    public void importXML(String parentAbsPath, InputStream in, int uuidBehaviour)
            throws IOException,
            PathNotFoundException,
            ItemExistsException,
            ConstraintViolationException,
            InvalidSerializedDataException,
            LockException,
            AccessDeniedException,
            RepositoryException {

        m_Session.verifyConnected();

        if (parentAbsPath == null) {
            throw new NullPointerException("parentAbsPath");
        }

        Item parent = m_Session.getItem(parentAbsPath);
        if (!(parent instanceof Node)) {
            throw ExceptionFactory.pathNotFound(parentAbsPath);
        }

        // A fresh parser per import keeps settings and state from one parse out of the next.
        SAXParser parser = new SAXParser();

        // Whitespace is not preserved, so indentation between elements is not passed to the
        // importer.
        parser.setPreserveWhitespace(false);
        if(this.entResolver != null) parser.setEntityResolver(this.entResolver);
        else parser.setEntityResolver(new EntityResolver() {
            // Each external DTD or entity reference is answered with empty input, so nothing is
            // read from its public or system identifier.
            public InputSource resolveEntity(String publicId, String systemId) {
                // external DTDs and entities resolve to empty content
                return new InputSource(new StringReader(""));
            }
        });
        // Secure processing is enabled only when setSecureParsing(true) was called beforehand.
        if(this.isSecure) parser.setSecureProcessing();
        // The handler imports under the parent node found above, receiving events only once parse
        // runs.
        parser.setContentHandler(Importer.getContentHandler((OracleNode) parent, uuidBehaviour, true));
        try {
            parser.parse(in);
        } catch (SAXException e) {
        	// getException returns the cause wrapped in the SAXException, or null; a
        	// RepositoryException or IOException cause is rethrown with its own type, while null
        	// or any other cause becomes a generic RepositoryException wrapping the SAXException.
        	Exception nestedExc = e.getException();
        	// if it's a repository exception
        	// or a subclass thereof, pass it on to the client
        	// without wrapping it
            if (nestedExc instanceof RepositoryException) {
                throw (RepositoryException) nestedExc;
            } else if (nestedExc instanceof IOException) {
                throw (IOException) nestedExc;
            }
            else {
                throw ExceptionFactory.repository(e);
            }
        }
    }

    @Override
    public void commit()
            throws RepositoryException
    {
        m_Session.verifyConnected();

        // Commit and rollback act on the same persistence manager that copy and move call.
        m_Session.getPersistenceManager().commit();
    }

    @Override
    public void rollback()
            throws RepositoryException
    {
        m_Session.verifyConnected();

        m_Session.getPersistenceManager().rollback();
    }

    // -------------------------------------------------------- Object overrides

    @Override
    public String toString() {
        // No connection check here, so toString still works after the session disconnects.
        return "Workspace-" + m_Session.getSessionID();
    }

    // ---------------------------------------------------------- Oracle methods

    public OracleNodeTypeManagerImpl getOracleNodeTypeManager() {
        // Returns the concrete type of the same instance getNodeTypeManager returns, for callers
        // needing its Oracle-specific methods.
        m_Session.verifyConnected();

        return m_NodeTypeManager;
    }
}
