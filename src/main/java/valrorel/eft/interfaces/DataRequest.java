/*
 * Describes a data lookup as an action code, customer search or select, plus a Properties set of
 * parameters. clone gives the copy its own Properties table, copy falls back to the same instance
 * if cloning fails, and toString prints the action by name with its parameters.
 */
package valrorel.eft.interfaces;

import java.util.Properties;

public class DataRequest implements Cloneable {

    public static final int UNKNOWN = 0;
    
    public static final int SEARCH_CUSTOMER = 1;
    public static final int SELECT_CUSTOMER = 2;
    
    private int 		action = UNKNOWN;
    private Properties	properties;

    public DataRequest() {
	action = UNKNOWN;
    }
    
    public DataRequest(int action) {
	this.action = action;
    }

    public DataRequest(int action, Properties properties) {
	this.action = action;
	this.properties = properties;
    }

    public int getAction() {
	return action;
    }
    
    public void setAction(int action) {
	this.action = action;
    }
    
    public Properties getProperties() {
	return properties;
    }

    public void setProperties(Properties properties) {
	this.properties = properties;
    }

    // generic methods
    public Object clone() throws CloneNotSupportedException {
	DataRequest newObj; // the clone that we're creating
	// first make a shallow copy of the fields
	newObj = (DataRequest) super.clone();
	// now make a deep copy of non-primitive fields
	if (properties != null) {
	    // Properties.clone makes a new table holding the same keys and values, so adding or
	    // removing entries on the copy leaves the original unchanged.
	    newObj.properties = (Properties) properties.clone();
	}
	return newObj;
    }

    public DataRequest copy() {
	DataRequest result;
	try {
	    result = (DataRequest) clone();
	} catch (Exception e) {
	    result = this;
	}
	return result;
    }

    public String toString() {
	String actionName;
	switch (action) {
	case SEARCH_CUSTOMER:
	    actionName = "SEARCH_CUSTOMER";
	    break;
	case SELECT_CUSTOMER:
	    actionName = "SELECT_CUSTOMER";
	    break;
	default:
	    actionName = "UNKNOWN(" + action + ")";
	}
	// Action 1 with parameters {id=7} prints "Action: SEARCH_CUSTOMER(1) Parameters: {id=7}";
	// action 9 with none prints "Action: UNKNOWN(9)(9) Parameters: null".
	return "Action: " + actionName + "(" + action + ") Parameters: " + properties;
    }
    
}
