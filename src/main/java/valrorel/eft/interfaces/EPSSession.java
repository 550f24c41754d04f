package valrorel.eft.interfaces;

import java.util.Date;

/**
 * An interface to any instance that contains the details of a session with EFT Link
 */
public interface EPSSession
{
	/**
	 * Returns the request type of this session
	 *
	 * @return the request type
	 */
	public String getRequestType();

	/**
	 * Returns the request sub type of this session
	 *
	 * @return the request sub type
	 */
	public String getRequestSubType();

	/**
	 * Returns the store ID from this session
	 *
	 * @return the store id
	 */
    public String getStoreID();

	/**
	 * Returns the workstation ID from this session
	 *
	 * @return the workstation id
	 */
    public String getWorkstationID();

	/**
	 * Returns the timestamp of this session
	 *
	 * @return the timestamp
	 */
    public Date getTimestamp();

    /**
     * Returns the operator ID from this session
     *
     * @return the operator id
     */
    public String getOperatorID();

	/**
	 * returns the operator level of this session
	 *
	 * @return the operator level
	 */
    public String getOperatorLevel();

	/**
	 * Returns the properties of this session
	 *
	 * @return the properties
	 */
    public EPSProperties getProperties();

	/**
	 * Returns whether this session is flagged as a background session.
	 */
	public boolean isBackground();

	/**
	 * Returns whether this session is flagged as a recovery session.
	 */
	public boolean isRecovery();
}
