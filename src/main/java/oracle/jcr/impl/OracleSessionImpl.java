/*
 * Gives each session its own PersistenceManager and workspace, so sessions share no content. The
 * nodes and properties it hands out hold only this session and a path, and they reach the store
 * through it. save asks the workspace to commit, and refresh without keeping changes asks it to
 * roll back. After logout, verifyConnected throws.
 */
package oracle.jcr.impl;

import java.util.UUID;

import javax.jcr.*;

import org.apache.jackrabbit.commons.AbstractSession;
import org.apache.jackrabbit.value.ValueFactoryImpl;
import org.xml.sax.ContentHandler;

/**
 * A session over its own in-memory store: create one, then use getWorkspace().
 */
public class OracleSessionImpl extends AbstractSession {

    /**
     * A random UUID string, different for each session.
     */
    private final String m_SessionID = UUID.randomUUID().toString();

    private final PersistenceManager m_PersistenceManager = new PersistenceManager();

    /**
     * Field initializers run in order, so the store is already set when the workspace receives
     * this half-built session.
     */
    private final OracleWorkspaceImpl m_Workspace = new OracleWorkspaceImpl(this);

    private boolean m_Live = true;

    public String getSessionID() {
        return m_SessionID;
    }

    PersistenceManager getPersistenceManager() {
        return m_PersistenceManager;
    }

    /**
     * Throws IllegalStateException once logout has cleared m_Live. Nothing sets it back.
     */
    public void verifyConnected() {
        if (!m_Live) {
            throw new IllegalStateException("Session logged out");
        }
    }

    public void logout() {
        super.logout();
        m_Live = false;
    }

    public boolean isLive() {
        return m_Live;
    }

    public OracleWorkspaceImpl getWorkspace() {
        return m_Workspace;
    }

    public Node getRootNode() {
        return new OracleNode(this, "");
    }

    public void move(String srcAbsPath, String destAbsPath) throws RepositoryException {
        m_Workspace.move(srcAbsPath, destAbsPath);
    }

    public void save() throws RepositoryException {
        m_Workspace.commit();
    }

    public void refresh(boolean keepChanges) throws RepositoryException {
        // With keepChanges true this does nothing. With false, the workspace discards changes made
        // since the last commit.
        if (!keepChanges) {
            m_Workspace.rollback();
        }
    }

    public boolean hasPendingChanges() throws RepositoryException {
        throw ExceptionFactory.unsupportedRepositoryOperation();
    }

    public ContentHandler getImportContentHandler(String parentAbsPath, int uuidBehavior)
            throws RepositoryException {
        return m_Workspace.getImportContentHandler(parentAbsPath, uuidBehavior);
    }

    public ValueFactory getValueFactory() {
        // Values come from Jackrabbit's shared factory, and only their string form is stored.
        return ValueFactoryImpl.getInstance();
    }

    public Node getNodeByUUID(String uuid) throws RepositoryException {
        // no node is referenceable
        throw new ItemNotFoundException(uuid);
    }

    public void checkPermission(String absPath, String actions) {
        // there is no access control
    }

    public Repository getRepository() {
        throw new UnsupportedOperationException();
    }

    public String getUserID() {
        return null;
    }

    public Object getAttribute(String name) {
        return null;
    }

    public String[] getAttributeNames() {
        return new String[0];
    }

    public String[] getLockTokens() {
        return new String[0];
    }

    public void addLockToken(String lockToken) {
        throw new UnsupportedOperationException();
    }

    /**
     * Accepted and ignored, since getLockTokens is always empty and addLockToken always throws.
     */
    public void removeLockToken(String lockToken) {
    }
}
