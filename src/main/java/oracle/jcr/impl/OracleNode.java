/*
 * Represents a node only as its session and stored path, reading and writing everything through
 * the session's PersistenceManager, so two instances for one path see the same data. Child paths
 * are built by appending to the stored path and checked by Path. Children are found by scanning
 * every stored path for direct descendants. Only adding nodes and setting single string values
 * change content. Save, remove, versioning, locking and mixin calls throw
 * UnsupportedRepositoryOperationException.
 */
package oracle.jcr.impl;

import static oracle.jcr.impl.ExceptionFactory.unsupportedRepositoryOperation;

import java.util.*;

import javax.jcr.*;
import javax.jcr.lock.Lock;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.version.Version;

import org.apache.jackrabbit.commons.AbstractNode;
import org.apache.jackrabbit.commons.iterator.*;
import org.apache.jackrabbit.util.ChildrenCollectorFilter;

/**
 * A node, named by its stored path.
 */
public class OracleNode extends AbstractNode {

    private final OracleSessionImpl m_Session;

    private final String m_Path;

    OracleNode(OracleSessionImpl session, String path) {
        m_Session = session;
        m_Path = path;
    }

    private PersistenceManager store() {
        return m_Session.getPersistenceManager();
    }

    private String resolve(String relPath) throws RepositoryException {
        // Appends relPath to the stored path: "/a" and "b" give "/a/b", and the root's "" gives
        // "/b". Validation rejects an empty segment or a malformed name and looks up any prefix.
        // The stored form drops a "[1]" index.
        Path path = Path.createAbsolutePath(m_Path + "/" + relPath, m_Session);
        path.validate();
        return path.toString();
    }

    public String getName() {
        // Takes the text after the last slash. For the root's empty path, lastIndexOf gives -1 and
        // the name is "".
        return m_Path.substring(m_Path.lastIndexOf('/') + 1);
    }

    public Node getParent() throws RepositoryException {
        if (m_Path.length() == 0) {
            throw new ItemNotFoundException();
        }
        // Drops the last segment: "/a/b" gives "/a", and "/a" gives "", the root.
        return new OracleNode(m_Session, m_Path.substring(0, m_Path.lastIndexOf('/')));
    }

    public Session getSession() {
        return m_Session;
    }

    public int getIndex() {
        return 1;
    }

    public Node getNode(String relPath) throws RepositoryException {
        String path = resolve(relPath);
        // isNode is false both for a missing path and for a property's path, so naming a property
        // here also gives PathNotFoundException.
        if (!store().isNode(path)) {
            throw ExceptionFactory.pathNotFound(relPath);
        }
        return new OracleNode(m_Session, path);
    }

    public NodeIterator getNodes() {
        return getNodes("*");
    }

    public NodeIterator getNodes(String namePattern) {
        return new NodeIteratorAdapter(getChildren(namePattern, true));
    }

    public PropertyIterator getProperties() {
        return getProperties("*");
    }

    public PropertyIterator getProperties(String namePattern) {
        return new PropertyIteratorAdapter(getChildren(namePattern, false));
    }

    private List<Item> getChildren(String namePattern, boolean nodes) {
        List<Item> children = new ArrayList<>();
        for (String path : store().getPaths()) {
            // A direct child's last slash sits exactly where this node's path ends. For "/a"
            // (length 2), "/a/b" qualifies but "/a/b/c" and "/ab" do not, and startsWith rules out
            // same-shaped paths elsewhere such as "/x/b". Null-valued entries count as nodes and
            // the rest as properties. Only the part after the slash is matched against the
            // pattern. Order follows the store's insertion order.
            if (path.lastIndexOf('/') == m_Path.length() && path.startsWith(m_Path) && store().isNode(path) == nodes
                    && ChildrenCollectorFilter.matches(path.substring(m_Path.length() + 1), namePattern)) {
                children.add(nodes ? new OracleNode(m_Session, path) : new OracleProperty(m_Session, path));
            }
        }
        return children;
    }

    public Node addNode(String relPath) throws RepositoryException {
        // The store refuses a path whose parent is not a node or which is already taken. On
        // success it also gives the new node a jcr:primaryType property.
        String path = resolve(relPath);
        store().addNode(path);
        return new OracleNode(m_Session, path);
    }

    public Node addNode(String relPath, String primaryNodeTypeName) throws RepositoryException {
        // The type is looked up only so an unknown name throws. The store gives every new node
        // nt:unstructured whatever type is named.
        m_Session.getWorkspace().getNodeTypeManager().getNodeType(primaryNodeTypeName);
        return addNode(relPath);
    }

    public Property setProperty(String name, Value value) throws RepositoryException {
        String path = resolve(name);
        // A null value removes the property and returns null. Otherwise only the value's string
        // form is stored, so its type is lost. Naming an existing child node fails with
        // ItemExistsException.
        store().setProperty(path, value == null ? null : value.getString());
        return value == null ? null : new OracleProperty(m_Session, path);
    }

    public PropertyIterator getReferences() {
        return PropertyIteratorAdapter.EMPTY;
    }

    public Item getPrimaryItem() throws RepositoryException {
        throw new ItemNotFoundException();
    }

    public boolean isSame(Item otherItem) throws RepositoryException {
        return otherItem.getSession() == m_Session && otherItem.getPath().equals(getPath());
    }

    public boolean isNew() {
        // Writes go straight to the store with no per-item pending state, so this is always false.
        return false;
    }

    public boolean isModified() {
        return false;
    }

    public void remove() throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }

    public void save() throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }

    public void refresh(boolean keepChanges) throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }

    public Property setProperty(String name, Value[] values) throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }

    public void orderBefore(String srcChildRelPath, String destChildRelPath) throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }

    public void addMixin(String mixinName) throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }

    public void removeMixin(String mixinName) throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }

    public boolean canAddMixin(String mixinName) throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }

    public NodeDefinition getDefinition() throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }

    public Version checkin() throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }

    public void checkout() throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }

    public void doneMerge(Version version) throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }

    public void cancelMerge(Version version) throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }

    public void update(String srcWorkspaceName) throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }

    public NodeIterator merge(String srcWorkspace, boolean bestEffort) throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }

    public String getCorrespondingNodePath(String workspaceName) throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }

    public void restore(Version version, String relPath, boolean removeExisting) throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }

    public Version getBaseVersion() throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }

    public Lock lock(boolean isDeep, boolean isSessionScoped) throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }

    public Lock getLock() throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }

    public void unlock() throws RepositoryException {
        throw unsupportedRepositoryOperation();
    }
}
