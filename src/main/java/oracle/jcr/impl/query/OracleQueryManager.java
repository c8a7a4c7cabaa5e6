/*
 * Supports no query language. It lists none, createQuery always throws InvalidQueryException
 * naming the language, and reading a stored query from a node is refused.
 */
package oracle.jcr.impl.query;

import javax.jcr.*;
import javax.jcr.query.*;

import oracle.jcr.impl.OracleSessionImpl;

/**
 * Takes no query language: queries are not supported yet.
 */
public class OracleQueryManager implements QueryManager {

    public OracleQueryManager(OracleSessionImpl session) {
    }

    public String[] getSupportedQueryLanguages() {
        return new String[0];
    }

    public Query createQuery(String statement, String language) throws InvalidQueryException {
        throw new InvalidQueryException("Unsupported query language: " + language);
    }

    public Query getQuery(Node node) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }
}
