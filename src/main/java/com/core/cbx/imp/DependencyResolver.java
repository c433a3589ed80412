/*
 * Orders module codes so that each module comes after the modules it references, then sorts
 * entities by that order. Callers record pairs with addDependency. Each pair adds both nodes to
 * allNodes in first-seen order and links the referenced node into dependencyMap under the
 * referring name. getEntityComparator builds the order once, through a depth-first walk that sets
 * flags on the shared nodes, so every dependency should be added before it is called.
 */
package com.core.cbx.imp;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DependencyResolver
{
    private static final CNTLogger logger = LogFactory.getLogger(DependencyResolver.class);

    private final Map<String, List<Node>> dependencyMap = new HashMap<String, List<Node>>();
    private final List<Node> allNodes = new ArrayList<Node>();

    /**
     * An entity whose module code lookup throws DataException adds no dependency.
     */
    public void addDependency(DynamicEntity entity, DynamicEntity refEntity)
    {
        try
        {
            String module = EntityDefManager.getModuleCodeByEntityName(entity.getEntityName());
            String refModule = EntityDefManager.getModuleCodeByEntityName(refEntity.getEntityName());
            addDependency(module, refModule);
        }
        catch(DataException e)
        {
            // Ignore

        }
    }

    /**
     * The referenced node is registered before the referring one, so for A referencing B, allNodes
     * gets B then A unless either already exists.
     */
    public void addDependency(String nodeName, String refNodeName)
    {
        Node refNode = foundNodeInList(refNodeName, allNodes);
        if (refNode == null)
        {
            refNode = new Node(refNodeName);
            allNodes.add(refNode);
        }

        Node entityNode = foundNodeInList(nodeName, allNodes);
        if (entityNode == null)
        {
            entityNode = new Node(nodeName);
            allNodes.add(entityNode);
        }

        List<Node> refNodes = dependencyMap.get(nodeName);
        if (refNodes == null)
        {
            refNodes = new ArrayList<Node>();
            dependencyMap.put(nodeName, refNodes);
        }
        
        // Add ref-node to dependence map if not exist
        if (foundNodeInList(refNodeName, refNodes) == null)
        {
            refNodes.add(refNode);
        }
    }

    /**
     * Linear search by name; returns null when no node matches.
     */
    private Node foundNodeInList(String nodeName, List<Node> list)
    {
        for (Node entityNode : list)
        {
            if (entityNode.name.equals(nodeName))
            {
                return entityNode;
            }
        }
        return null;
    }

    /**
     * Walking in reverse insertion order, each node is emitted after the nodes it references.
     * Example: adding A→B then B→C gives allNodes [B, A, C], reversed [C, A, B], and the result
     * [C, B, A]. The checked flags are never reset, so a second call on the same resolver returns
     * an empty list.
     */
    protected List<String> getEntityDependencyList()
    {
        List<String> depList = new ArrayList<String>();

        List<Node> reverseList = new ArrayList<Node>(allNodes);
        Collections.reverse(reverseList);

        addNodesToDepList(reverseList, depList);
        return depList;
    }

    public Comparator<DynamicEntity> getEntityComparator()
    {
        return new EntityComparator(getEntityDependencyList());
    }

    /**
     * Depth-first walk in which beingChecked marks nodes on the current path. Reaching such a node
     * again means a cycle, and it is emitted at once to stop the recursion; with A→B and B→A the
     * result is [A, B].
     */
    private void addNodesToDepList(List<Node> list, List<String> depList)
    {
        for (Node node : list)
        {
            if (node.checked)
            {
                continue;
            }
            
            if (node.beingChecked)
            {
                logger.info("Node: " + node + " is recursively referenced");
                addNodeToDepList(node, depList);
                continue;
            }

            node.beingChecked = true;
            List<Node> refNodes = dependencyMap.get(node.name);
            if (refNodes == null)
            {
                addNodeToDepList(node, depList);
                continue;
            }
            addNodesToDepList(refNodes, depList);
            addNodeToDepList(node, depList);
        }
    }

    /**
     * Appends each name at most once, even when several paths reach the node.
     */
    private void addNodeToDepList(Node node, List<String> depList)
    {
        if (node.checked)
        {
            return;
        }
        depList.add(node.name);
        node.checked = true;
    }

    private static class EntityComparator implements Comparator<DynamicEntity>
    {
        private final List<String> entityDependencyList;

        public EntityComparator(List<String> entityDependencyList)
        {
            this.entityDependencyList = entityDependencyList;
        }

        /**
         * Orders by position in the dependency list. Modules missing from the list get index -1
         * and sort ahead of listed ones, and a failed module lookup makes the pair compare equal.
         */
        @Override
        public int compare(DynamicEntity e1, DynamicEntity e2)
        {
            try
            {
                String m1 = EntityDefManager.getModuleCodeByEntityName(e1.getEntityName());
                String m2 = EntityDefManager.getModuleCodeByEntityName(e2.getEntityName());
                int i1 = entityDependencyList.indexOf(m1);
                int i2 = entityDependencyList.indexOf(m2);
                return i1 - i2;
            }
            catch (DataException e)
            {
                return 0;
            }
        }
    }

    private static class Node
    {
        public String name;
        public boolean beingChecked;
        public boolean checked;

        Node(String entityName)
        {
            this.name = entityName;
        }

        @Override
        public String toString()
        {
            return "[" + name + "," + beingChecked + "," + checked + "]";
        }
    }
}
