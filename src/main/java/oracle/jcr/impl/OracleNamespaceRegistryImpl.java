/*
 * Answers prefix-to-URI and URI-to-prefix lookups from two parallel fixed arrays matched by index.
 * Registering or unregistering a namespace always throws UnsupportedRepositoryOperationException.
 */
package oracle.jcr.impl;

import java.util.Arrays;

import javax.jcr.*;

/**
 * The fixed registry of JCR 1.0's built-in namespaces.
 */
public class OracleNamespaceRegistryImpl implements NamespaceRegistry {

    private static final String[] PREFIXES = { "", "jcr", "nt", "mix", "sv", "xml" };

    private static final String[] URIS = { "", "http://www.jcp.org/jcr/1.0",
            "http://www.jcp.org/jcr/nt/1.0", "http://www.jcp.org/jcr/mix/1.0",
            "http://www.jcp.org/jcr/sv/1.0", "http://www.w3.org/XML/1998/namespace" };

    /**
     * The session is not used, so every instance holds the same table.
     */
    OracleNamespaceRegistryImpl(OracleSessionImpl session) {
    }

    public void registerNamespace(String prefix, String uri) throws RepositoryException {
        throw ExceptionFactory.unsupportedRepositoryOperation();
    }

    public void unregisterNamespace(String prefix) throws RepositoryException {
        throw ExceptionFactory.unsupportedRepositoryOperation();
    }

    public String[] getPrefixes() {
        // Returns a copy so callers cannot alter the shared table.
        return PREFIXES.clone();
    }

    public String[] getURIs() {
        return URIS.clone();
    }

    public String getURI(String prefix) throws NamespaceException {
        return lookUp(prefix, PREFIXES, URIS);
    }

    public String getPrefix(String uri) throws NamespaceException {
        return lookUp(uri, URIS, PREFIXES);
    }

    private static String lookUp(String key, String[] keys, String[] values) throws NamespaceException {
        // Finds the key's position in one array and returns the entry at the same position in the
        // other. For example, "nt" is at index 2 of PREFIXES, giving URIS[2]. A key not present
        // gives index -1, which becomes a NamespaceException.
        int index = Arrays.asList(keys).indexOf(key);
        if (index < 0) {
            throw new NamespaceException("Unknown namespace: " + key);
        }
        return values[index];
    }
}
