/*
 * Keeps a session's content as one insertion-ordered map from stored path to value, where null
 * marks a node and a string marks a property. Beside it sits a snapshot taken at each commit. Copy
 * and move re-key every entry at or below the source path. Rollback swaps in a fresh copy of the
 * snapshot.
 */
package oracle.jcr.impl;

import java.util.*;

import javax.jcr.RepositoryException;

/**
 * A session's items by stored path, a node's value being null, beside the committed copy.
 */
class PersistenceManager {

    private Map<String, String> m_Items = new LinkedHashMap<>();

    private Map<String, String> m_Committed;

    PersistenceManager() {
        // Seeds the root, stored as "", with its type, and commits so that a rollback before any
        // commit returns to this state.
        m_Items.put("", null);
        m_Items.put("/jcr:primaryType", "nt:unstructured");
        commit();
    }

    boolean isNode(String path) {
        // containsKey separates a missing path from a stored node, since get returns null for
        // both.
        return m_Items.containsKey(path) && m_Items.get(path) == null;
    }

    String getValue(String path) {
        return m_Items.get(path);
    }

    Set<String> getPaths() {
        return m_Items.keySet();
    }

    void addNode(String path) throws RepositoryException {
        checkNew(path);
        m_Items.put(path, null);
        m_Items.put(path + "/jcr:primaryType", "nt:unstructured");
    }

    void setProperty(String path, String value) throws RepositoryException {
        if (isNode(path)) {
            throw ExceptionFactory.itemExists(path);
        }
        if (value == null) {
            m_Items.remove(path);
        } else {
            m_Items.put(path, value);
        }
    }

    void copyResource(Path source, Path destination) throws RepositoryException {
        transfer(source.toString(), destination.toString(), false);
    }

    void moveResource(Path source, Path destination) throws RepositoryException {
        transfer(source.toString(), destination.toString(), true);
    }

    private void transfer(String source, String destination, boolean move) throws RepositoryException {
        if (!isNode(source)) {
            throw ExceptionFactory.pathNotFound(source);
        }
        checkNew(destination);
        // Refuses to put a node at or inside itself. Appending "/" makes "/a/b" count as below
        // "/a", but not "/ab".
        if ((destination + "/").startsWith(source + "/")) {
            throw ExceptionFactory.repository(destination + " is at or below " + source);
        }
        for (String path : new ArrayList<>(m_Items.keySet())) {
            if ((path + "/").startsWith(source + "/")) {
                // Swaps the source prefix for the destination on each matching key, so copying
                // "/a/b" to "/c" turns "/a/b/t" into "/c/t". A move removes the old key while
                // reading its value. Looping over a copied key list lets the map change inside the
                // loop.
                m_Items.put(destination + path.substring(source.length()), move ? m_Items.remove(path) : m_Items.get(path));
            }
        }
    }

    private void checkNew(String path) throws RepositoryException {
        if (!isNode(path.substring(0, path.lastIndexOf('/')))) {
            throw ExceptionFactory.pathNotFound(path);
        }
        if (m_Items.containsKey(path)) {
            throw ExceptionFactory.itemExists(path);
        }
    }

    void commit() {
        m_Committed = new LinkedHashMap<>(m_Items);
    }

    void rollback() {
        // Copies the snapshot instead of adopting it, so edits after a rollback leave the snapshot
        // intact for the next rollback.
        m_Items = new LinkedHashMap<>(m_Committed);
    }
}
