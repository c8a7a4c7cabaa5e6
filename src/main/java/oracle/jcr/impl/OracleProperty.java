/*
 * Represents a property as its session and stored path, reading its value from the session's
 * PersistenceManager on each call. Every value is exposed as a single string. Save, refresh and
 * getDefinition throw UnsupportedRepositoryOperationException.
 */
package oracle.jcr.impl;

import static oracle.jcr.impl.ExceptionFactory.unsupportedRepositoryOperation;

import javax.jcr.*;
import javax.jcr.nodetype.PropertyDefinition;

import org.apache.jackrabbit.commons.AbstractProperty;
import org.apache.jackrabbit.value.StringValue;

/**
 * A single-valued string property, named by its stored path.
 */
public class OracleProperty extends AbstractProperty {

    private final OracleSessionImpl m_Session;

    private final String m_Path;

    OracleProperty(OracleSessionImpl session, String path) {
        m_Session = session;
        m_Path = path;
    }

    public String getName() {
        return m_Path.substring(m_Path.lastIndexOf('/') + 1);
    }

    public Node getParent() {
        // The parent is derived from the path and is not checked to exist.
        return new OracleNode(m_Session, m_Path.substring(0, m_Path.lastIndexOf('/')));
    }

    public Session getSession() {
        return m_Session;
    }

    public Value getValue() {
        // Reads the store on every call, so a later setProperty on the same path shows up through
        // this same object.
        return new StringValue(m_Session.getPersistenceManager().getValue(m_Path));
    }

    public Value[] getValues() throws RepositoryException {
        // Properties here are always single-valued, so reading them as multiple values fails with
        // ValueFormatException, as JCR specifies for single-valued properties.
        throw new ValueFormatException("Single-valued");
    }

    public boolean isSame(Item otherItem) throws RepositoryException {
        return otherItem.getSession() == m_Session && otherItem.getPath().equals(getPath());
    }

    public boolean isNew() {
        return false;
    }

    public boolean isModified() {
        return false;
    }

    public void save() throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }

    public void refresh(boolean keepChanges) throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }

    public PropertyDefinition getDefinition() throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }
}
