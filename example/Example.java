/*
 * Runs the repository end to end on the XML file named by the first argument: imports it under the
 * root, copies the first child node the root lists to a sibling path ending in "-copy", commits,
 * then prints the whole tree.
 */
import java.io.FileInputStream;

import javax.jcr.*;

import oracle.jcr.impl.OracleSessionImpl;

/** Imports an XML file, copies its first node, commits and prints the tree. */
public class Example {

    public static void main(String[] args) throws Exception {
        OracleSessionImpl session = new OracleSessionImpl();
        session.getWorkspace().importXML("/", new FileInputStream(args[0]), ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW);
        String first = session.getRootNode().getNodes().nextNode().getPath();
        session.getWorkspace().copy(first, first + "-copy");
        session.getWorkspace().commit();
        print(session.getRootNode());
    }

    /**
     * Prints the node's path, then each property as name = string value, then recurses into each
     * child node, so output is depth-first in the order the store lists items.
     */
    private static void print(Node node) throws Exception {
        System.out.println(node.getPath());
        for (PropertyIterator properties = node.getProperties(); properties.hasNext();) {
            Property property = properties.nextProperty();
            System.out.println("  " + property.getName() + " = " + property.getString());
        }
        for (NodeIterator nodes = node.getNodes(); nodes.hasNext();) {
            print(nodes.nextNode());
        }
    }
}
