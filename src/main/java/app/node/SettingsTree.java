/*
 * Collects top-level settings nodes, wraps them into a tree on build, and finds a node from a
 * stack of ids. addNodes must run before build, which places every collected node under a child
 * with id "root" of an unnamed top node. findNode needs build to have run, since root is null
 * until then.
 */
package app.node;

import android.util.Log;

import java.util.ArrayList;
import java.util.Stack;

public class SettingsTree {
    private static String tag = "SettingsTree";
    private static void logError(String msg) {
        Log.e(tag,msg);
    }

    SettingsTreeNode root;
    ArrayList nodes = new ArrayList();

    /**
     * Scans a group's children in order, so with duplicate ids the first match wins; a non-group
     * or childless parent yields null.
     */
    private SettingsTreeNode findChildNode(SettingsTreeNode parentNode, String childNodeId) {

        if( parentNode.nodeType != SettingsTreeNode.NodeType.GROUP) {
            logWarning("findChildNode, Parent is not a group node: " + parentNode.nodeId);
            return null;
        }

        SettingsTreeNode[] children = parentNode.children;
        if( children == null) {
            return null;
        }
        for( int childIndex = 0;  childIndex < children.length; childIndex++  ) {
            SettingsTreeNode childNode = children[childIndex];
            if( childNode.nodeId.equals(childNodeId)) {
                return childNode;
            }
        }
        return null;
    }


    private static void logWarning(String msg) {
        Log.w(tag,msg);
    }

    public void addNodes(SettingsTreeNode[] nodes) {
        for( SettingsTreeNode node : nodes) {
            this.nodes.add(node);
        }
    }

    /**
     * Calling build again rebuilds from every node added so far.
     */
    public void build() {

        SettingsTreeNode[] realNodes = (SettingsTreeNode[] )(nodes.toArray( new SettingsTreeNode[nodes.size()]));

        SettingsTreeNode[] children = { new SettingsTreeNode("root","Root",realNodes) };

        root = new SettingsTreeNode("","",children);
    }

    /**
     * Pops the stack as it walks, so the caller's stack is consumed; its top must be "root".
     * Example: pushing "leaf", then "group", then "root" pops root, then group, then leaf.
     */
    public SettingsTreeNode findNode(Stack path) {
        if( path.size() == 0) {
            logError("findNode, Node Path is empty");
            return null;
        }

        SettingsTreeNode currentNode = root;

        while( path.size() != 0) {
            // Pop the next node name from the stack
            String nodePathElement = (String)path.pop();

            // Find the child node by name
            currentNode = findChildNode(currentNode, nodePathElement);
            if( currentNode == null) {
                logError("findNode, Could not find child: " + nodePathElement);
                return null;
            }
            else if( path.size() == 0) {
                return currentNode;
            }
        }
        return null;
    }


}
