package com.sun.database.simpledatabase;

/**
 * Notes: Generic structure used as base for Data Type (2-3 tree,
 * BTree, RedBlackTree).  Used for searching.
 * 
 * BTree is an abstract class and implements AccessMethod but does not
 * implement its methods.
 */

public abstract class BTree implements AccessMethod {

}

 // end class BTree
