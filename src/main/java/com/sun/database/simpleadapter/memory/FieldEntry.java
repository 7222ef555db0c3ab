/*
 * Holds one tree node: a record number, a heavySide balance marker, and down and up links. setUp
 * and btreeUp treat an up neighbour marked DUPLICATE as a pass-through to that node's own up link.
 */
package com.sun.database.simpleadapter.memory;

import java.io.Serializable;

class FieldEntry implements Serializable
    {
    int recordNumber;
    int heavySide;

    /**
     * Value of heavySide that marks a duplicate entry.
     */
    static final int DUPLICATE =-2;
    boolean isADuplicate = false;
    FieldEntry down, up;

public
    FieldEntry() {}

    public FieldEntry getDown()
        {
        return down;
        }

    public FieldEntry getUp()
        {
        return up;
        }

    public void setDown(FieldEntry value)
        {
        down = value;
        }

    public void setUp(FieldEntry value)
        {
        // Here the duplicate entry stays as this node's up; only the duplicate's own up link
        // changes.
        if(up != null && up.heavySide == DUPLICATE)
            {
            up.up = value;
            }
        else
            {
            up = value;
            }
        }

    public FieldEntry btreeUp()
        {
        if(up != null && up.heavySide == DUPLICATE)
            {
            return up.up;
            }
        else
            {
            return up;
            }
        }
    }
