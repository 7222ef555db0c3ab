/*
 * Holds the working state of one tree insert or delete: the nodes used while rebalancing and a
 * stack of RoutingEntry records for the path taken. postBalance clears the node references after
 * each operation and replaces the stack only when keepRoutingSlip is set.
 */
package com.sun.database.simpleadapter.memory;

import java.io.Serializable;
import java.util.Stack;

class IndexStatus implements Serializable
    {
    // A statement of internal state for inserts and deletes.
    FieldEntry focalNode;
    FieldEntry symetricSuccessor;
    FieldEntry currentNode;
    FieldEntry heavyChildNode;
    FieldEntry parentNode;
    FieldEntry modifiedNode;
    FieldEntry topOfTree;
    FieldEntry parentOfTop;
    boolean keepRoutingSlip;
    Stack routingSlip;

public
    IndexStatus()
        {
        // Must exist before initialize pushes it; made once, so each new stack begins at the same
        // empty node paired with DOWNSIDE.
        parentOfTop = new FieldEntry();
        initialize();
        }

    private void initialize()
        {
        keepRoutingSlip = false;
        routingSlip = new Stack();
        routingSlip.push(new RoutingEntry(parentOfTop, MemoryBTree.DOWNSIDE));
        currentNode = null;
        postBalance();
        }

    public void postBalance()
        {
        focalNode = null;
        symetricSuccessor = null;
        heavyChildNode = null;
        parentNode = null;
        modifiedNode = null;
        if(keepRoutingSlip)
            {
            keepRoutingSlip = false;
            routingSlip = new Stack();
            routingSlip.push(new RoutingEntry(parentOfTop, MemoryBTree.DOWNSIDE));
            }
        }
    }
