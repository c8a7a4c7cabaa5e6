/*
 * Creates the javax.jcr exceptions the implementation raises. Each method only builds and returns
 * an exception carrying the given message, path, name or cause, and the caller writes the throw
 * itself.
 */
package oracle.jcr.impl;

import javax.jcr.*;
import javax.jcr.nodetype.ConstraintViolationException;

/**
 * Builds the exceptions the implementation throws.
 */
class ExceptionFactory {

    static ConstraintViolationException constraintViolation(String message) {
        return new ConstraintViolationException(message);
    }

    static RepositoryException repository(String message) {
        return new RepositoryException(message);
    }

    /**
     * Wraps a lower-level failure as the cause, so its message and stack trace stay reachable from
     * the repository exception.
     */
    static RepositoryException repository(Exception cause) {
        return new RepositoryException(cause);
    }

    static NoSuchWorkspaceException noSuchWorkspace(String name) {
        return new NoSuchWorkspaceException(name);
    }

    static ItemExistsException itemExists(String path) {
        return new ItemExistsException(path);
    }

    static PathNotFoundException pathNotFound(String path) {
        return new PathNotFoundException(path);
    }

    static UnsupportedRepositoryOperationException unsupportedRepositoryOperation() {
        return new UnsupportedRepositoryOperationException();
    }
}
