package com.sun.database.simpleadapter.memory;

import com.sun.database.simpledatabase.BTree;
import com.sun.database.simpledatabase.BottomOfTreeException;
import com.sun.database.simpledatabase.DatabaseError;
import com.sun.database.simpledatabase.DuplicateAlreadyStoredException;
import com.sun.database.simpledatabase.DuplicateEntryException;
import com.sun.database.simpledatabase.NoSuchObjectException;
import com.sun.database.simpledatabase.ObjectStore;
import com.sun.database.util.HierarchicalField;

import java.io.Serializable;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * A class which implements a simple database backed by a binary tree
 * indexing scheme. It is one possible representation of an access method.
 * This particular form uses a B-Tree stored entirely in memory while working.
 * For storage and retrieval of Objects it depends on an ObjectStore instance.
 */  public class MemoryBTree extends BTree implements Serializable {
  private static final String sccs_id = "1.6";
  
  ///// Constants
  
  static final int SIZEINCREMENT = 50;  // This does NOT need to be a 
                                        // power of 2.

  static final int BOOLEAN_T = 1;  // These values for keyFieldTypeCode
  static final int BYTE_T    = 2;
  static final int CHAR_T    = 3;
  static final int DOUBLE_T  = 4;
  static final int FLOAT_T   = 5;
  static final int INT_T     = 6;
  static final int LONG_T    = 7;
  static final int SHORT_T   = 8;
  static final int STRING_T  = 9;
    
  static final int COMPARESHIGH  = 1;   // The return from compareAgainstRecord()
  static final int COMPARESLOW   =-1;
  static final int COMPARESEQUAL = 0;

  /**
   * UPSIDE and DOWNSIDE share values with COMPARESHIGH and COMPARESLOW, so a comparison result
   * also names the side the key went to.
   */
  static final int UPSIDE        =  1;  // Values for FieldEntry.heavySide.
  static final int DOWNSIDE      = -1;  // Also used for rotation directions.
  static final int BALANCED      = 0;
  /**
   * DUPLICATE lies outside -1..1, so a chain entry never reads as a balance state.
   */
  static final int DUPLICATE     = -2;
  
  /**
   * -1 is free for this use because record numbers are indexes into indexStore and start at zero.
   */
  static final int NOOBJECT      =-1;   // Record number meaning "look up only".
  
  ///// Instance Variables
  ObjectStore objectStore;
  IndexStatus currentIndices;
  
  String keyFieldString;
  HierarchicalField keyField;
  Object keyValue;
  String keyFieldTypeString;
  int    keyFieldTypeCode;

  Vector indexStore; // Could be implemented with garbage collectable
                     //      random access chunk of RAM.
  
  
  ///// Constructors
  public MemoryBTree(ObjectStore objectStore, HierarchicalField keyField) 
    throws NoSuchFieldException {
    
    this.objectStore = objectStore;
    this.keyField    = keyField;
    
    keyFieldTypeString = this.keyField.getType().toString();
    if (keyFieldTypeString.equals("boolean")) {
      keyFieldTypeCode = BOOLEAN_T;
    }
    else if (keyFieldTypeString.equals("byte")) {
      keyFieldTypeCode = BYTE_T;
    }
    else if (keyFieldTypeString.equals("char")) {
      keyFieldTypeCode = CHAR_T;
    }
    else if (keyFieldTypeString.equals("double")) {
      keyFieldTypeCode = DOUBLE_T;
    }
    else if (keyFieldTypeString.equals("float")) {
      keyFieldTypeCode = FLOAT_T;
    }
    else if (keyFieldTypeString.equals("int")) {
      keyFieldTypeCode = INT_T;
    }
    else if (keyFieldTypeString.equals("long")) {
      keyFieldTypeCode = LONG_T;
    }
    else if (keyFieldTypeString.equals("short")) {
      keyFieldTypeCode = SHORT_T;
    }
    else {
      // Any type name other than the eight listed is compared as a String.
      keyFieldTypeCode = STRING_T;
    }
    
    currentIndices = new IndexStatus();
    indexStore = new Vector();
  }
  
  
  ///// Implemented methods - initializations overrides
  
  public void destroyAccessMethod() throws IllegalAccessException {
    // Any later find, insert or remove dereferences these fields and fails.
    objectStore = null;
    indexStore = null;
  }
  
  
  ///// Constant conditional methods
  public void insertLink(int recordNumber) 
    throws DuplicateEntryException, 
           ArrayIndexOutOfBoundsException, 
           IllegalAccessException {
    // The index holds only record numbers; keys are read from the store each time one is compared.
    Object obj = objectStore.getObject(recordNumber); 
    try {
      keyValue = keyField.get(obj);
      try {
        findTreePosition(keyValue); // Throws BottomOfTreeException if 
                                    // not found.
        if (!allowDuplicates) {
          // This is thrown before anything is stored, so the index is unchanged.
          throw new DuplicateEntryException();
        }
        // findTreePosition left currentNode on the matching entry, and the duplicate is chained to
        // it.
        newDuplicate(currentIndices, recordNumber);
      } catch (BottomOfTreeException e) {
        insertIntoTree(keyValue, recordNumber); 
      }
    } catch (IllegalAccessException e) {
      throw new DatabaseError("MemoryBTree.insertLink():" +
                              "Cannot access the database.");
    }
  }
  
  /**
   * Only the record of the tree entry is returned; other records with the same key are reached
   * through findEnumeration.
   */
  public int findLink(Object targetObject) throws NoSuchObjectException {
    try {
      return findTreePosition(targetObject);
    } 
    catch (BottomOfTreeException e) {
      throw new NoSuchObjectException();
    }
  }
  
  public Enumeration findEnumeration(Object targetObject) 
    throws NoSuchObjectException {
    try {
      // The tree entry comes first, followed by its duplicates in the order they were added.
      return retrieveDuplicates(findTreePosition(targetObject)).elements();
    } catch (BottomOfTreeException e) {
      throw new NoSuchObjectException();
    }
  }
  
  public void removeLink(int recordNumber) {
    Object obj = objectStore.getObject(recordNumber); 
    try {
      keyValue = keyField.get(obj);
      // A key not in the index is ignored: the BottomOfTreeException is swallowed and nothing
      // changes.
      try {
        // This must be set before the search so that every step is pushed; deleteFromTree and
        // rebalanceTree work from that slip.
        currentIndices.keepRoutingSlip = true;
        findTreePosition(keyValue); //Throws BottomOfTreeException if 
                                    // not found.
                                    // This also sets up currentIndices.
        currentIndices.modifiedNode = currentIndices.currentNode;
        FieldEntry first = currentIndices.currentNode.up;
        if (first != null && first.heavySide == DUPLICATE) {
          // With duplicates of this key only the chain changes. A deleted tree entry takes over the
          // record of the first duplicate, and that duplicate leaves the chain instead.
          FieldEntry doomed = (FieldEntry) indexStore.elementAt(recordNumber);
          if (doomed == currentIndices.currentNode) {
            doomed.recordNumber = first.recordNumber;
            indexStore.setElementAt(doomed, first.recordNumber);
            doomed = first;
          }
          if (doomed == first)
            currentIndices.currentNode.up = (first.down != null) ? first.down : first.up;
          else
            doomed.up.down = doomed.down;
          if (doomed.down != null)
            doomed.down.up = doomed.up;
          currentIndices.postBalance();
        }
        else {
          // deleteFromTree removes modifiedNode, which was set just above to the entry found.
          deleteFromTree(currentIndices);
          rebalanceTree(currentIndices);
        }
      } catch (BottomOfTreeException e) {
        // Nothing was found, so the slip is dropped before the next operation.
        currentIndices.postBalance();
      }
    } catch (IllegalAccessException e) {
      throw new DatabaseError("MemoryBTree.removeLink():" +
                              "Cannot access the database.");
    }
  }
  
  boolean allowDuplicates    = false;
  boolean duplicateInPlace   = false;
  public void allowDuplicates(boolean allow) 
    throws DuplicateAlreadyStoredException {
    
    // Duplicates can always be turned on; turning them off throws while duplicateInPlace is true.
    if ( allow == true || duplicateInPlace == false ) 
      allowDuplicates = allow;
    else
      throw new DuplicateAlreadyStoredException();
  }
  
  public boolean areDuplicatesAllowed() { return allowDuplicates; }
  
  
  ///// Methods implemented from BTree   
  
  /*
   * Internal Methods
   * ---------------------------------
   * moveUp()         Follows pointers in the BTree, up.
   *       
   * newUp()          Add a new record, linked by up-pointers.
   *       
   * moveDown()       Follows pointers in the BTree, 
   *                  down the alphabetical list.
   *                       
   * newDown()        Add a new record, linked by down-pointers.
   * 
   * newDuplicate()   When multiple records are needed for a single key.  
   *                  newDown() should NOT be used because this creates an 
   *                  entry in the B-tree.
   *                         
   * operateOnTree()  Looks up a value in an AVL B-Tree, or inserts it.
   * 
   * getSymetricSuccessor()    As part of the delete process, finds successor
   *                  that will be put in place of the node being 
   *                  deleted.
   * 
   * deleteFromTree   Deletes the entry referenced by modifiedNode, and puts
   *                  something in its place.
   * 
   * replacePersistentNodes() Updates indices so that the symetric successor
   *                        is placed in the tree where the modified node
   *                        used to be.
   *                         
   * rebalanceTree()  Repairs any AVL tree breaches 
   *                  to maintain the property that the maximum depth
   *                  differential from top to bottom of the AVL tree is 1.
   *                  Uses adjustHeavySides(), singleRotation(), 
   *                  and doubleRotation().
   *                  
   * retrieveDuplicates() 
   *                  When duplicates exist in a dataset, retrieve the list
   */
  
  /**
   * Add a new record entry to the index store.
   * The record number must not exceed the number of entries
   * known to the index.
   * @param iStat status of the current tree operation
   * @param recordNumber record the new entry refers to
   * @return the new entry
   */
  private FieldEntry newRecord(IndexStatus iStat, int recordNumber) {
    FieldEntry retRec   = null;
      
    // Where will this go? A record number freed by a deletion comes back, so the index store is
    // only grown when the number lies past its end.
    if (indexStore.capacity() <= recordNumber)
      indexStore.ensureCapacity(recordNumber + SIZEINCREMENT);  
    if (indexStore.size() <= recordNumber)
      indexStore.setSize(recordNumber + 1);
    
    // Make the element
    retRec = new FieldEntry();  
    retRec.recordNumber = recordNumber;
    
    try {
      // The entry is kept at position recordNumber, replacing any entry of a deleted record there.
      // retrieveDuplicates and removeLink rely on the rule that index equals record number.
      indexStore.setElementAt(retRec, recordNumber);
      
      return retRec; 
    } catch (Exception e) {
      e.printStackTrace();
      throw new DatabaseError("MemoryBTree.newRecord(): " + 
                              "caught unexpected exception, " +
                              e.getMessage() + 
                              ".");
    }
  }
  
  /**
   *  Follows field entries in the BTree, up.
   *  @param iStat status of the current tree operation
   */ 
  private void moveUp(IndexStatus iStat) throws BottomOfTreeException {
      
    if (iStat.keepRoutingSlip) {
      iStat.routingSlip.push(new RoutingEntry(iStat.currentNode, UPSIDE));
    }
    // On BottomOfTreeException, currentNode is left at the last real node, which is where newUp
    // attaches. The routing entry for this step has already been pushed.
    iStat.modifiedNode = iStat.currentNode.btreeUp();
    if (iStat.modifiedNode == null)
      throw new BottomOfTreeException();
    else {
      // Stepping into a node that is not balanced records it as focalNode, along with its parent
      // and its child on the heavier side. After the walk, focalNode is the deepest unbalanced
      // node on the path, which is the only place an insert can need a rotation.
      if (iStat.modifiedNode.heavySide != BALANCED) {
        // Get the pertinent values for rotations.
        iStat.parentNode   = iStat.currentNode;
        iStat.focalNode    = iStat.modifiedNode;
        if (iStat.modifiedNode.heavySide == UPSIDE)
          iStat.heavyChildNode = iStat.focalNode.btreeUp();
        else 
          iStat.heavyChildNode = iStat.focalNode.down;
      }
    }
    iStat.currentNode = iStat.modifiedNode;
  }
  
  /**
   *  Add a new record, linked by up-fields
   *  @param iStat status of the current tree operation
   *  @param recordNumber record the new entry refers to
   */ 
  private void newUp(IndexStatus iStat, int recordNumber) {
    iStat.modifiedNode = newRecord(iStat, recordNumber);
    iStat.currentNode.setUp(iStat.modifiedNode);  // Almost the same as moveUp(),
                                       //  except doesn't test - just
                                       //  sets a value.
    rebalanceTree(iStat); 
  }
  
  /**
   *  Follows pointers in the order of an alphabetized list of records, 
   *  i.e., down.
   *  @param iStat status of the current tree operation
   */ 
  private void moveDown(IndexStatus iStat) throws BottomOfTreeException {
    
    if (iStat.keepRoutingSlip) {
      iStat.routingSlip.push(new RoutingEntry(iStat.currentNode, DOWNSIDE));
    }
    // On BottomOfTreeException, currentNode stays at the last real node, where newDown attaches,
    // and the step is already on the slip.
    iStat.modifiedNode = iStat.currentNode.down;
    if (iStat.modifiedNode == null) {
      throw new BottomOfTreeException();
    }
    else {
      if (iStat.modifiedNode.heavySide != BALANCED) {
        // Get the pertinent values for rotations.
        iStat.parentNode   = iStat.currentNode;
        iStat.focalNode    = iStat.modifiedNode;
        if (iStat.modifiedNode.heavySide == UPSIDE)
          iStat.heavyChildNode = iStat.focalNode.btreeUp();
        else 
          iStat.heavyChildNode = iStat.focalNode.down;
      }
    }
    iStat.currentNode = iStat.modifiedNode;
  }
  
  /**
   *  Add a new record, linked by down-fields.
   *  @param iStat status of the current tree operation
   *  @param recordNumber record the new entry refers to
   */  private void newDown(IndexStatus iStat, int recordNumber) {
    iStat.modifiedNode = newRecord(iStat, recordNumber);
    iStat.currentNode.down = iStat.modifiedNode;
    rebalanceTree(iStat);
  }
  
  /**
   *  Adds a new record with the same key as iStat.currentNode.
   *  Duplicates hang off the up pointer of the tree node as a
   *  chain linked by down pointers, marked with DUPLICATE.
   *  @param iStat status of the current tree operation
   *  @param recordNumber record the new entry refers to
   */  
  private void newDuplicate(IndexStatus iStat, int recordNumber) {
    FieldEntry tempEntry = null; 

    // get the new one
    tempEntry = newRecord(iStat, recordNumber);
    duplicateInPlace = true;
    // No rebalancing follows, because the chain adds no tree height.
    iStat.modifiedNode = tempEntry;
              
    {      
      FieldEntry upNode = iStat.currentNode.up;
        
      // Rather than keeping duplicates in any order, the new one
      // is tacked on the end of the chain.
      if (upNode != null && upNode.heavySide == DUPLICATE) {
        while (upNode.down != null)
          upNode = upNode.down;
          
        // Add it to the end of the chain.
        upNode.down = tempEntry;  // Put newItem on bottom of list.
        // Later duplicates hang off the last one by down and point back to it by up.
        tempEntry.up = upNode;        
      }
      else {
        // Else create it
        tempEntry.up = iStat.currentNode.up;  // Put uppermost on top of list.
        iStat.currentNode.up = tempEntry;
      }
      tempEntry.heavySide = DUPLICATE;  // This denotes an limb in the binary
                           // tree that is a "list" of duplicates.
      tempEntry.down = null;            // For Safety.
    }
  }

  /**
   *  Looks up a value in an AVL B-Tree, or inserts it.
   *  <P>
   *  Walks from the top of the tree, comparing the key
   *  with each node.  When a node match is found the walk
   *  stops; when the bottom of the tree is reached either a
   *  new record is linked in or, if only looking up, a
   *  BottomOfTreeException is thrown.</P>
   * @param data the key to search for
   *        or put in a new record.
   * @param recordNumber the record to insert, or NOOBJECT to look up only
   * @param iStat status of the current tree operation; on return
   *        currentNode is the entry found or inserted.
   */
  private void operateOnTree(Object data, int recordNumber,
                             IndexStatus iStat) throws BottomOfTreeException {        

    int testValue = COMPARESLOW;

    try {
      // An empty tree fails a look-up at once and makes the first insert the whole tree.
      if (iStat.parentOfTop.down == null) {
        // Empty tree allows insert of new value.
        if (recordNumber != NOOBJECT)
          iStat.currentNode = newRecord(iStat, recordNumber);
        else
          throw new BottomOfTreeException();
        // parentOfTop.down holds the top of the tree, so the first record inserted becomes that
        // top.
        iStat.parentOfTop.down = iStat.currentNode;
      }
      else {
        iStat.parentNode   = iStat.parentOfTop;
        iStat.currentNode  = iStat.parentOfTop.down;
        // Until an unbalanced node is met, the top of the tree is the focal node and parentOfTop
        // is its parent.
        iStat.focalNode    = iStat.parentOfTop.down;
        // After newDown or newUp links an entry in, the loop does not exit. It compares again from
        // whatever currentNode rebalancing left, and ends only on reaching the entry whose key
        // equals data.
        while ((testValue = compareAgainstRecord(data, iStat.currentNode.
                                                 recordNumber)) != COMPARESEQUAL) {

          switch(testValue) {
          case COMPARESLOW: {
            try {
              moveDown(iStat);
            } catch (BottomOfTreeException e) {
              // If looking up and nothing there, fail.
              if (recordNumber == NOOBJECT)
                throw new BottomOfTreeException();
              newDown(iStat, recordNumber);
            }
            break;
          }
          case COMPARESHIGH: {
            try {
              moveUp(iStat);
            } catch (BottomOfTreeException e) {
              // If looking up and nothing there, fail.
              if (recordNumber == NOOBJECT)
                throw new BottomOfTreeException();
              newUp(iStat, recordNumber);
            }
            break;
          }
          }
        }
        // The matched entry goes on the slip with direction 0, so the top of the slip is the found
        // node. getSymetricSuccessor and the leaf case of deleteFromTree pop it first.
        if (iStat.keepRoutingSlip)
          iStat.routingSlip.push(new RoutingEntry(iStat.currentNode, 0));
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new DatabaseError("MemoryBTree.operatOnTree(): " +
                              "Requested non-existent index.");
    } catch (OutOfMemoryError e) {
      throw new DatabaseError("MemoryBTree.operatOnTree(): " +
                              "Ran out of memory.");
    }
  }
  
  /**
   * Find the node that follows the modified node:
   * one step up, then all the way down.  The result
   * is stored in symetricSuccessor.
   *
   * @param iStat status of the current tree operation
   */  
  private void getSymetricSuccessor(IndexStatus iStat) {
    // moveUp and moveDown overwrite modifiedNode, so the deleted node is kept here and restored
    // afterwards.
    FieldEntry deletedNode = iStat.modifiedNode;
    
    // This removes the direction-0 entry of the deleted node; moveUp pushes it again with
    // direction UPSIDE.
    iStat.routingSlip.pop();
    try {
      // Higher keys lie up and lower keys lie down, so one step up and then down to the end
      // reaches the smallest key above the deleted one.
      moveUp(iStat);
      while (true) {
        moveDown(iStat);
      }
    } catch (BottomOfTreeException e) {
      // moveDown pushed the successor itself before failing, so the top of the slip is now the
      // successor's entry.
      iStat.symetricSuccessor = iStat.currentNode;
      iStat.modifiedNode = deletedNode;
      return;
    } catch (OutOfMemoryError e) {
      throw new DatabaseError("MemoryBTree.getSymetricSuccessor(): " +
                              "Ran out of memory.");
    }
  }
  
  /**
   * Deletes the modifiedNode entry
   * from the tree.
   */
  private void deleteFromTree(IndexStatus iStat) {
    if (iStat.modifiedNode.btreeUp() == null) {
      if (iStat.modifiedNode.down != null) {
        iStat.symetricSuccessor = iStat.modifiedNode.down;
        // replacePersistentNodes copies this heavy side onto the successor, so the down child
        // taking this place ends balanced.
        iStat.modifiedNode.heavySide = BALANCED;
        replacePersistentNodes(iStat, true, true);
        // The successor's direction-0 entry is dropped, so the top of the slip is the parent whose
        // side lost a level.
        iStat.routingSlip.pop();
      }
      else {
        // A leaf: unlink it from its parent.
        iStat.symetricSuccessor = null;
        // The leaf's own entry is dropped, so the top of the slip is its parent together with the
        // direction of the step into the leaf.
        iStat.routingSlip.pop();
        {
          int          direction = ((RoutingEntry) iStat.routingSlip.peek()).direction;
          FieldEntry ownerEntry = ((RoutingEntry) iStat.routingSlip.peek()).thisStep;
          if (direction == UPSIDE)
            ownerEntry.setUp(null);
          else
            ownerEntry.down = null;
        }
      }
    }
    else {
      if (iStat.modifiedNode.btreeUp().down == null) {
        // Set up for single replacement. The up child takes this place and keeps its own up
        // side, one level shorter than the subtree it headed, so its slip entry steps up.
        iStat.symetricSuccessor = iStat.modifiedNode.btreeUp();
        ((RoutingEntry) iStat.routingSlip.peek()).direction = UPSIDE;
        replacePersistentNodes(iStat, true, false);
      }
      else {
        try {
          getSymetricSuccessor(iStat);
          // The successor's own entry is dropped. The entry below it is the node that led to the
          // successor; replacePersistentNodes hands it the successor's up side.
          iStat.routingSlip.pop();
          replacePersistentNodes(iStat, false, false);
        } catch (EmptyStackException e) {
          throw new DatabaseError("MemoryBTree.deleteFromTree(): " +
                                  "Ran off the stack.");
        }
      }
    }
  }
  
  /**
   * Put the symetric successor in the place of the modified node.
   * <P>
   * Simply moves the pointers directly above and below
   * the old field entry onto the new field entry.  No real
   * "sanity checking" in terms of BTree promises.
   * <P>
   * @param iStat       status of the current tree operation
   * @param keepSuccessorUp If true, the successor's up pointer
   *               is left as it is.
   * @param keepSuccessorDown If true, the successor's down pointer
   *               is left as it is.
   */
  private void replacePersistentNodes(IndexStatus iStat, 
                                      boolean keepSuccessorUp,
                                      boolean keepSuccessorDown
                                     ) {
    // Entry that pointed to the one being replaced.
    FieldEntry  replacerOwner = ((RoutingEntry) iStat.routingSlip.peek()).thisStep;
    
    if (!keepSuccessorUp) {
      replacerOwner.down                    = iStat.symetricSuccessor.btreeUp();
      iStat.symetricSuccessor.setUp(iStat.modifiedNode.btreeUp());
    }
    
    if (!keepSuccessorDown) iStat.symetricSuccessor.down = iStat.modifiedNode.down;
    // The successor takes over the deleted node's heavy side. deleteFromTree sets
    // modifiedNode.heavySide to BALANCED first where a leaf takes the place.
    iStat.symetricSuccessor.heavySide = iStat.modifiedNode.heavySide;
    iStat.currentNode       = iStat.symetricSuccessor;
    // Replace all the pointers.  Replacee gone.
    replaceNodeOnStack(iStat.routingSlip, 
      iStat.modifiedNode, iStat.symetricSuccessor);

    // If the deleted node was the focal node, the successor now stands in its place, so rotations
    // target the successor under the entry that pointed to it.
    if (iStat.modifiedNode == iStat.focalNode) {
      iStat.focalNode  = iStat.symetricSuccessor;
      iStat.parentNode = replacerOwner;
    }
    if (iStat.modifiedNode == iStat.parentNode)
      iStat.parentNode = iStat.symetricSuccessor;
    
    return;    
  }


  /**
   * Insert a value into the tree.
   */
  private void insertIntoTree(Object data, int recordNumber) {
    try {
      operateOnTree(data, recordNumber, currentIndices);
    } catch (BottomOfTreeException e) {
    }
  }
  
  /**
   * Look up a key and return the record number of the 
   * entry where it was found.
   */
  private int findTreePosition(Object data) throws BottomOfTreeException {
    operateOnTree(data, NOOBJECT, currentIndices);
    return currentIndices.currentNode.recordNumber;
  }

  /**
   * Sweeps up duplicates from a FieldEntry and returns
   * all the record numbers in a vector.
   */
  private Vector retrieveDuplicates(int retRecord) {
    Vector retVector = new Vector();

    FieldEntry baseEntry = (FieldEntry) indexStore.elementAt(retRecord);
    
    retVector.addElement(new Integer(baseEntry.recordNumber));
    FieldEntry peerEntry = baseEntry.up;
    
    if (peerEntry != null && peerEntry.heavySide == DUPLICATE) {
      retVector.addElement(new Integer(peerEntry.recordNumber));
      while(peerEntry.down != null) {
        retVector.addElement(new Integer(peerEntry.down.recordNumber));
        peerEntry = peerEntry.down;
      }
    }
    
    return retVector;
  }

  /**
   * Search the stack of RoutingEntrys for a particular
   * node and if found replace it with a new one.
   * @param routingSlip The stack to look through.
   * @param oldOne      The entry to look for.
   * @param newOne      The entry to replace it with.
   */
  private void replaceNodeOnStack(Stack routingSlip, 
                                  FieldEntry oldOne, 
                                  FieldEntry newOne) {
    // Set-aside entries are pushed here in reverse and pushed back in reverse again, so the slip
    // keeps its original order.
    Stack setAside = new Stack();
    
    // Holds all the RoutingEntrys 
    // in which the thisStep.recordNumber was found not to be the
    // same as the one to be replaced.
    while (!routingSlip.isEmpty()) {
      RoutingEntry entry = 
        (RoutingEntry) routingSlip.pop();
      // Entries are matched by record number, not by identity.
      if (entry.thisStep.recordNumber != oldOne.recordNumber) {
        setAside.push(entry);
      }
      else {
        entry.thisStep      = newOne;
        RoutingEntry parentEntry    = (RoutingEntry) 
          routingSlip.peek();

        // The entry below the match is its parent on the path; its link in the recorded direction
        // is moved to newOne.
        if (parentEntry.direction == UPSIDE)
          parentEntry.thisStep.setUp(newOne);
        else 
          parentEntry.thisStep.down = newOne;

        routingSlip.push(entry);
        break;     // Out of search loop.
      }
    }
    // Put the set-aside entries back.
    while (!setAside.isEmpty())
      routingSlip.push(setAside.pop());
  }
  
  
  /**
   * Adjust heavy sides above a node that has 
   * just been modified.
   * <P>
   * With a routing slip, walks up the stack:
   * <OL>
   * <LI>If a parent entry is balanced, it becomes the focal node.</LI>
   * <LI>If a parent entry is heavy on the side opposite the step
   *     taken, it becomes the focal node.</LI>
   * <LI>Otherwise, set it to balanced and check one level up.</LI>
   * </OL>
   * Without a routing slip, sets the heavy sides along the path
   * from the focal node down to the modified node.
   * @param iStat status of the current tree operation
   */
  private void adjustHeavySides(IndexStatus iStat) {
    if (iStat.keepRoutingSlip) {
      while (!iStat.routingSlip.empty()) {
        RoutingEntry parentEntry = (RoutingEntry) iStat.routingSlip.peek();
        // A balanced node, or one heavy away from the step taken, becomes the focal node. A node
        // heavy toward the step has lost its extra height, so it is set balanced and the walk
        // climbs.
        if (parentEntry.thisStep.heavySide == BALANCED) {
          iStat.focalNode    = parentEntry.thisStep;
          if (parentEntry.direction == UPSIDE)
            iStat.heavyChildNode = iStat.focalNode.down;
          else
            iStat.heavyChildNode = iStat.focalNode.btreeUp();
          break;
        }
        else if (parentEntry.thisStep.heavySide == -parentEntry.direction) {
          iStat.focalNode = parentEntry.thisStep;
          if (parentEntry.direction == UPSIDE)
            iStat.heavyChildNode = iStat.focalNode.down;
          else
            iStat.heavyChildNode = iStat.focalNode.btreeUp();
          break;
        }
        parentEntry.thisStep.heavySide = BALANCED;
        iStat.routingSlip.pop();  // Then check one level up.
      }
    }
    else {
      // This branch compares with the keyValue field, not the data passed to operateOnTree, so
      // keyValue must hold the key being inserted. insertLink sets it before insertIntoTree.
      if (compareAgainstRecord(keyValue, iStat.focalNode.recordNumber) ==
          COMPARESLOW) {
        iStat.currentNode = iStat.focalNode.down;
      }
      else  {
        iStat.currentNode = iStat.focalNode.btreeUp();
        // Skip over up-duplicate if there is one.
        if (iStat.currentNode != null && iStat.currentNode.heavySide == DUPLICATE)
          iStat.currentNode = iStat.currentNode.btreeUp();
      }
      iStat.heavyChildNode = iStat.currentNode;
      // Every node between focalNode and the new entry was balanced, since focalNode is the
      // deepest unbalanced one, so each becomes heavy toward the new entry.
      while (iStat.currentNode != iStat.modifiedNode) {
        if(compareAgainstRecord(keyValue, iStat.currentNode.recordNumber) ==
            COMPARESLOW) {
          iStat.currentNode.heavySide = DOWNSIDE;
          iStat.currentNode = iStat.currentNode.down;
        }
        else {
          iStat.currentNode.heavySide = UPSIDE;
          iStat.currentNode = iStat.currentNode.btreeUp();
        }
      }
    }
    
  }
  
  /**
   * Single rotation of the focal node with its heavy child.
   * The heavy child becomes the top of the subtree
   * and both nodes are left balanced.
   * @param focalNodeDirection The side on which the focal node
   *                          is heavy, either up or down.
   */
  private void singleRotation(IndexStatus iStat, int focalNodeDirection) { 
    // The heavy child becomes the subtree top that cleanupRebalance links in. Leaving both nodes
    // balanced holds when the heavy child leans the same way as the focal node; for a balanced
    // heavy child doAppropriateRotation sets the heavy sides again afterwards.
    iStat.currentNode = iStat.heavyChildNode;
    if (focalNodeDirection == UPSIDE) {
      iStat.focalNode.setUp(iStat.heavyChildNode.down);
      iStat.heavyChildNode.down = iStat.focalNode;
    }
    else {       // DOWNSIDE
      iStat.focalNode.down = iStat.heavyChildNode.btreeUp();
      iStat.heavyChildNode.setUp(iStat.focalNode);
    }
    iStat.focalNode.heavySide = BALANCED;
    iStat.heavyChildNode.heavySide = BALANCED;
  }
  
  /**
   * Double rotation of the focal node, its heavy child and
   * the grandchild on the inner side.  The grandchild becomes
   * the top of the subtree and the heavy sides are recomputed.
   * @param focalNodeDirection The side on which the focal node
   *         is heavy, either up or down.
   */
  private void doubleRotation(IndexStatus iStat, int focalNodeDirection) { 
    if (focalNodeDirection == UPSIDE) {
      iStat.currentNode = iStat.heavyChildNode.down;  // Middle node
      iStat.heavyChildNode.down = iStat.currentNode.btreeUp();
      iStat.currentNode.setUp(iStat.heavyChildNode);
      iStat.focalNode.setUp(iStat.currentNode.down);
      iStat.currentNode.down = iStat.focalNode;
    }
    else {       // DOWNSIDE  
      iStat.currentNode = iStat.heavyChildNode.btreeUp();  // Middle node
      iStat.heavyChildNode.setUp(iStat.currentNode.down);
      iStat.currentNode.down = iStat.heavyChildNode;
      iStat.focalNode.down = iStat.currentNode.btreeUp();
      iStat.currentNode.setUp(iStat.focalNode);
    }
    if (iStat.currentNode.heavySide == focalNodeDirection) {
      iStat.focalNode.heavySide = -focalNodeDirection; // Opposite for far neighbor
      iStat.heavyChildNode.heavySide = BALANCED;   // Balanced for near neighbor
    }
    else if (iStat.currentNode.heavySide == -focalNodeDirection) {
      iStat.focalNode.heavySide = BALANCED;            // Balanced for far neighbor
      iStat.heavyChildNode.heavySide = 
        focalNodeDirection; // Same for near neighbor
    }
    else {
      iStat.focalNode.heavySide      = BALANCED;
      iStat.heavyChildNode.heavySide = BALANCED;
    }
    iStat.currentNode.heavySide = BALANCED;  // Both center cases
    
  }
  
  /**
   * Hook the rotated subtree back in
   * under the parent node.
   */
  private void cleanupRebalance(IndexStatus iStat) {
    // The rotation moved only links below the focal node, so the parent still points at it. That
    // link is redirected to currentNode, the new top of the subtree.
    if (iStat.focalNode == iStat.parentNode.btreeUp())
      iStat.parentNode.setUp(iStat.currentNode);
    else
      iStat.parentNode.down    = iStat.currentNode;
  }
  
 
  /**
   * Repair any AVL tree breaches found.  Adjusts
   * the heavy sides and then does the rotation needed
   * at the focal node.  With a routing slip, this is
   * repeated up the stack until no further change is needed.
   * 
   * @param iStat Master describer of items for inner functions
   */
  private void rebalanceTree(IndexStatus iStat) {
  
    int ruleEnforced=0;
    
    
    if (iStat.keepRoutingSlip) {
      boolean found   = false;
      
      adjustHeavySides(iStat);
      
      // The entry of parentOfTop at the bottom of the slip is never a focal node.
      while (iStat.routingSlip.size() > 1) {
        // Deletion shortened the side stepped into, so the opposite side is treated as the one
        // that gained height. A step with direction UPSIDE enforces DOWNSIDE.
        ruleEnforced = -((RoutingEntry) iStat.routingSlip.pop()).direction;
        iStat.parentNode = ((RoutingEntry) iStat.routingSlip.peek()).thisStep;
        found     = doAppropriateRotation(iStat, ruleEnforced);

        // True means the subtree kept its height, so nothing above needs repair.
        if (found) {
          break;
        }
        else {
          // Set up the next level for the next iteration; the loop test stops at parentOfTop.
          RoutingEntry parentEntry   = (RoutingEntry) 
            iStat.routingSlip.peek();
          iStat.focalNode      = parentEntry.thisStep;
          if (parentEntry.direction == UPSIDE)
            iStat.heavyChildNode = iStat.focalNode.down;
          else
            iStat.heavyChildNode = iStat.focalNode.btreeUp();
        }
      }
    }
    else {
      adjustHeavySides(iStat);
        
      // Keys lower than the focal node went down, so the down side is the one that grew.
      if (compareAgainstRecord(keyValue, iStat.focalNode.recordNumber) == COMPARESLOW)
        ruleEnforced = DOWNSIDE;
      else
        ruleEnforced = UPSIDE;
      
      doAppropriateRotation(iStat, ruleEnforced);
    }
    iStat.postBalance();
    
    return;
  }
  
  /**
   * Executes the one appropriate rotation, as required.
   * Returns true when the subtree keeps its height: the focal node has
   * become heavy on the given side, or was rotated over a balanced child.
   * Returns false when it was otherwise rotated or rebalanced.
   * <P>
   * Uses values in focalNode and subordinates.
   * <P>
   * @param ruleEnforced The side that gained height.
   */
  private boolean doAppropriateRotation(IndexStatus iStat, int ruleEnforced) {
    boolean found = false;
    {
      // The focal node is already heavy on the growing side, so it must rotate. If the heavy child
      // leans the other way, the inner grandchild has to come up by a double rotation; otherwise a
      // single rotation is enough.
      if (iStat.focalNode.heavySide == ruleEnforced) {
        // A balanced heavy child, which only a deletion leaves, takes a single rotation that keeps
        // the subtree's height, so nothing above changes.
        found = (iStat.heavyChildNode.heavySide == BALANCED);
        if (iStat.heavyChildNode.heavySide == -ruleEnforced)
          doubleRotation(iStat, ruleEnforced);
        else 
          singleRotation(iStat, ruleEnforced);
        if (found) {
          iStat.focalNode.heavySide      = ruleEnforced;
          iStat.heavyChildNode.heavySide = -ruleEnforced;
        }
        cleanupRebalance(iStat);
      }
      else if (iStat.focalNode.heavySide == -ruleEnforced) {
        // Growth on the light side evens the node out.
        iStat.focalNode.heavySide     = BALANCED;
        found = false;
      }
      else {
        // A balanced node becomes heavy on the growing side, and found is set to true.
        iStat.focalNode.heavySide = ruleEnforced;
        found = true;
      }
    }
    return found;
  }

  
  
  
  /**
   * Compare a key with the key field of a stored record.
   * <UL>
   * <LI>if data is lower than the record's field, 
   * returns "-1"</LI>
   * <LI>if data is higher than the record's field 
   * returns "1"</LI>
   * <LI>And if equal returns "0"</LI>
   * </UL>.
   * @param data The key to compare
   * @param recordNumber The record whose key field is compared
   * 
   * @return -1,0 or 1 as above.
   */
  private int compareAgainstRecord(Object data, int recordNumber) {
    int retVal  = 0;
    Object currentNodeValue = objectStore.getObjectFieldValue(keyField, recordNumber);
      
    // Integral types are widened to long and float to double, so each record field is fetched as
    // long or double. Any type without its own case is compared as a String.
    switch (keyFieldTypeCode) {
    case BOOLEAN_T: {
      // false sorts before true.
      retVal = compareByType(((Boolean) data).booleanValue() ? 1L : 0L,
                             objectStore.getObjectFieldBoolean(keyField,
                                                               recordNumber) ? 1L : 0L);
      break;
    }
    case BYTE_T: {
      retVal = compareByType(((Byte) data).longValue(),
                             objectStore.getObjectFieldLong(keyField, 
                                                            recordNumber));
      break;
    }
    case CHAR_T: {
      retVal = compareByType((Character) data, 
                             objectStore.getObjectFieldChar(keyField, 
                                                            recordNumber));
      break; 
    }
    case DOUBLE_T: {
      retVal = compareByType(((Double) data).doubleValue(),
                             objectStore.getObjectFieldDouble(keyField,
                                                              recordNumber));
      break;
    }
    case FLOAT_T: {
      retVal = compareByType(((Float) data).doubleValue(),
                             objectStore.getObjectFieldDouble(keyField,
                                                              recordNumber));
      break;
    }
    case INT_T: {
      retVal = compareByType(((Integer) data).longValue(),
                             objectStore.getObjectFieldLong(keyField,
                                                            recordNumber));
      break;
    }
    case LONG_T:{
      retVal = compareByType(((Long) data).longValue(),
                             objectStore.getObjectFieldLong(keyField,
                                                            recordNumber));
      break;
    }
    case SHORT_T: {
      retVal = compareByType(((Short) data).longValue(),
                             objectStore.getObjectFieldLong(keyField,
                                                            recordNumber));
      break;
    }
    default: {
      retVal = compareByType((String) data,
                             (String) currentNodeValue);
      break;
    }
    }
    
    return retVal;
  }
  
  private int compareByType(long operand1, long operand2) {
    if (operand1 > operand2)
      return COMPARESHIGH;
    else if (operand1 < operand2) 
      return COMPARESLOW;
    else 
      return COMPARESEQUAL;
  }
  
  private int compareByType(Character operand1, char operand2) {
    if (operand1.charValue() > operand2)
      return COMPARESHIGH;
    else if (operand1.charValue() < operand2) 
      return COMPARESLOW;
    else 
      return COMPARESEQUAL;
  }
    
  /**
   * NaN is neither higher nor lower than any value, so it compares as equal.
   */
  private int compareByType(double operand1, double operand2) {
    if (operand1 > operand2)
      return COMPARESHIGH;
    else if (operand1 < operand2) 
      return COMPARESLOW;
    else 
      return COMPARESEQUAL;
  }
  private int compareByType(String operand1, String operand2) {
    // A null operand throws NullPointerException.
    int diff = operand1.compareTo(operand2);
    if (diff > 0)
      return COMPARESHIGH;
    else if (diff < 0) 
      return COMPARESLOW;
    else 
      return COMPARESEQUAL;
  }
  
}
