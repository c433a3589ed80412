/*
 * Seeds, under a temporary system login, an HCL type with ssl 2 and an HCL named "AM Products"
 * with four nodes at fixed ids. Two are roots (Shoes seq 2, Bags seq 1) and two are children of
 * Shoes (Boots seq 2, Sandals seq 1), each with a lineage of node ids joined by "/". The single
 * test logs in and walks the hierarchy: the root nodes, the children of the second root, the
 * lineage of the second child, then the meta info found by module and hierarchy name. codes()
 * turns each node list into a bracketed string of codes for comparison.
 */
package com.core.cbx.action;

import static org.junit.Assert.assertEquals;

import com.core.cbx.action.actionContext.FindHclChildNodes;
import com.core.cbx.action.actionContext.FindHclLineageNodes;
import com.core.cbx.action.actionContext.FindHclMetaInfo;
import com.core.cbx.action.actionContext.FindHclRootNodes;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HCL actions: the root nodes of a hierarchy in order, the children and the lineage of a node,
 * and the definition and SSL of a hierarchy by name.
 */
public class HclActionTest {

    private static final String PASSWORD = "hcl-test-password";

    /**
     * A fixed id, so the test can compare it with the definition FindHclMetaInfo returns.
     */
    private static final String HCL_ID = "amHcl00000000000000000000000001";

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.boot();
        LoginTestSupport.setPlainPassword("system", PASSWORD);
        AuthenticationUtil.systemTempLogin();
        try {
            DynamicEntity type = DynamicEntityModel.createDynamicEntity("HclType");
            // A fixed id that the Hcl points to through hclTypeId.
            type.setId("amHclType000000000000000000001");
            type.put("domainId", "/");
            type.put("name", "AM Product Type");
            type.put("type", "amProduct");
            // The value getSsl() is expected to return for the hierarchy.
            type.put("ssl", 2L);
            DynamicEntityModel.saveEntity(type);

            DynamicEntity hcl = DynamicEntityModel.createDynamicEntity("Hcl");
            hcl.setId(HCL_ID);
            hcl.put("domainId", "/");
            hcl.put("name", "AM Products");
            hcl.put("hclTypeId", type.getId());
            List<DynamicEntity> nodes = new ArrayList<DynamicEntity>();
            // Arguments are id, parent id, level, seq and lineage; root nodes have no parent and
            // level 1.
            nodes.add(node("amNodeShoes", null, 1, 2, "amNodeShoes"));
            nodes.add(node("amNodeBags", null, 1, 1, "amNodeBags"));
            nodes.add(node("amNodeBoots", "amNodeShoes", 2, 2, "amNodeShoes/amNodeBoots"));
            nodes.add(node("amNodeSandals", "amNodeShoes", 2, 1, "amNodeShoes/amNodeSandals"));
            // The nodes are saved together with the Hcl through its hclNodes list.
            hcl.put("hclNodes", nodes);
            DynamicEntityModel.saveEntity(hcl);
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    private static DynamicEntity node(String id, String parentId, long level, long seq, String lineage)
            throws Exception {
        DynamicEntity node = DynamicEntityModel.createDynamicEntity("HclNode");
        node.setId(id);
        node.put("domainId", "/");
        node.put("parentId", parentId);
        // The code is the id without its "amNode" prefix; for example "amNodeShoes" gives "Shoes".
        node.put("code", id.substring("amNode".length()));
        node.put("nodeLevel", level);
        node.put("seq", seq);
        node.put("lineage", lineage);
        return node;
    }

    @After
    public void logout() {
        AuthenticationUtil.logout();
    }

    @Test
    public void aHierarchyIsWalkedFromItsRootsToTheLineageOfANode() throws Exception {
        ActionDispatcher.execute(new Login("system", PASSWORD));

        FindHclRootNodes roots = new FindHclRootNodes(HCL_ID);
        ActionDispatcher.execute(roots);
        List<DynamicEntity> rootNodes = nodes(roots.getResultValue(FindHclRootNodes.NODES));
        // Bags (seq 1) precedes Shoes (seq 2), although Shoes was added first.
        assertEquals("[Bags, Shoes]", codes(rootNodes));

        // Index 1 is Shoes, so its two children are listed next.
        FindHclChildNodes children = new FindHclChildNodes(rootNodes.get(1));
        ActionDispatcher.execute(children);
        List<DynamicEntity> childNodes = nodes(children.getResultValue(FindHclChildNodes.NODES));
        // Sandals (seq 1) comes before Boots (seq 2).
        assertEquals("[Sandals, Boots]", codes(childNodes));

        // Index 1 is Boots, whose lineage "amNodeShoes/amNodeBoots" gives the nodes root first.
        FindHclLineageNodes lineage = new FindHclLineageNodes(childNodes.get(1));
        ActionDispatcher.execute(lineage);
        assertEquals("[Shoes, Boots]", codes(nodes(lineage.getResultValue(FindHclLineageNodes.NODES))));

        // Looks the hierarchy up by module id and hierarchy name.
        FindHclMetaInfo meta = new FindHclMetaInfo("amModule", "AM Products");
        ActionDispatcher.execute(meta);
        assertEquals(HCL_ID, meta.getHclDef().getId());
        // The ssl comes from the HCL type saved with 2.
        assertEquals(2, meta.getSsl());
    }

    @SuppressWarnings("unchecked")
    private static List<DynamicEntity> nodes(Object result) {
        return (List<DynamicEntity>) result;
    }

    /**
     * List.toString gives the "[Bags, Shoes]" form that the assertions compare against.
     */
    private static String codes(List<DynamicEntity> nodes) {
        List<String> codes = new ArrayList<String>();
        for (DynamicEntity node : nodes) {
            codes.add(node.getString("code"));
        }
        return codes.toString();
    }
}
