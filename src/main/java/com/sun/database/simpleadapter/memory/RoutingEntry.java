package com.sun.database.simpleadapter.memory;

import java.io.Serializable;

/**
 * Ties a FieldEntry to an int indicating its direction.
 */
	
class RoutingEntry implements Serializable {

/**
 * Constructor.
 */
	
	public RoutingEntry(FieldEntry fe, int d) {
    	// The direction is stored as given, with no range check.
    	thisStep = fe;
		direction = d;
 	}
		
	FieldEntry	thisStep;
	int			direction;
}
