/*
 * Unchecked exception that carries only a message string describing a configuration problem.
 */
package valrorel.eft.common;

public class InvalidConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Exception constructor
     *
     * @param message  Exception message
     */
    public InvalidConfigurationException(String message) {
    	super(message);
    }
}
