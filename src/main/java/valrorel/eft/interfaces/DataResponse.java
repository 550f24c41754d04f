package valrorel.eft.interfaces;

import java.util.Properties;

/**
 * successful defaults to false and results to null.
 */
public class DataResponse implements Cloneable {

    private boolean 	successful;
    private Properties	results;

    public DataResponse() {
    }

    public DataResponse(boolean successful) {
	this.successful = successful;
    }

    public boolean isSuccessful() {
	return successful;
    }

    public void setSuccessful(boolean successful) {
	this.successful = successful;
    }
    
    public Properties getResults() {
	return results;
    }

    public void setResults(Properties results) {
	this.results = results;
    }

    // generic methods
    public Object clone() throws CloneNotSupportedException {
	DataResponse newObj; // the clone that we're creating
	// first make a shallow copy of the fields
	newObj = (DataResponse) super.clone();
	// now make a deep copy of non-primitive fields
	if (results != null) {
	    // Properties.clone copies the table but shares its keys and values.
	    newObj.results = (Properties) results.clone();
	}
	return newObj;
    }

    public DataResponse copy() {
	DataResponse result;
	try {
	    result = (DataResponse) clone();
	} catch (Exception e) {
	    result = this;
	}
	return result;
    }

    public String toString() {
	// For example, a new response prints as "Failure - Results: null".
	return (successful ? "Success" : "Failure") + " - Results: " + results;
    }
}
