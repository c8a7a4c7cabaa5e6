package oracle.jcr;

import javax.jcr.*;

/**
 * A workspace whose changes stay in an open transaction until committed.
 */
public interface OracleWorkspace extends Workspace {

    void commit() throws RepositoryException;

    void rollback() throws RepositoryException;
}
