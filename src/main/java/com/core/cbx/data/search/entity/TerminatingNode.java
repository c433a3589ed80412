/*
 * Abstract Node subclass that only passes its id and type through.
 */
package com.core.cbx.data.search.entity;

public abstract class TerminatingNode extends Node {
    public TerminatingNode(String nodeId, int type) {
        super(nodeId, type);
    }
}
