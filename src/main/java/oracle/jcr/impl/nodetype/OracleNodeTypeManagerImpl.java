/*
 * Reports no node types. Every name lookup throws NoSuchNodeTypeException, and each listing
 * returns an empty iterator. The session argument is not kept.
 */
package oracle.jcr.impl.nodetype;

import javax.jcr.nodetype.*;

import oracle.jcr.impl.OracleSessionImpl;

import org.apache.jackrabbit.commons.iterator.NodeTypeIteratorAdapter;

/**
 * Holds no node types: they are not supported yet.
 */
public class OracleNodeTypeManagerImpl implements NodeTypeManager {

    public OracleNodeTypeManagerImpl(OracleSessionImpl session) {
    }

    public NodeType getNodeType(String nodeTypeName) throws NoSuchNodeTypeException {
        throw new NoSuchNodeTypeException(nodeTypeName);
    }

    public NodeTypeIterator getAllNodeTypes() {
        return NodeTypeIteratorAdapter.EMPTY;
    }

    public NodeTypeIterator getPrimaryNodeTypes() {
        return NodeTypeIteratorAdapter.EMPTY;
    }

    public NodeTypeIterator getMixinNodeTypes() {
        return NodeTypeIteratorAdapter.EMPTY;
    }
}
