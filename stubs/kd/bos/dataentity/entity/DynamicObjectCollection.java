/*
 * Stand-in for the host platform's DynamicObjectCollection: an ordered list of entry rows that
 * knows the object holding it. The real platform replaces it.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Entry rows in order; getParent() is the bill that holds them, or null for a collection made on
 * its own.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final Object parent;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(Object parent) {
        this.parent = parent;
    }

    public Object getParent() {
        return parent;
    }
}
