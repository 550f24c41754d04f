package valrorel.eft.interfaces;

/**
 *  An EPSOriginalTransaction is an EPSResult extended with
 *  the original EPSRequest action and actionQualifier.
 */
public class EPSOriginalTransaction
  extends EPSResult
  implements Cloneable
{
  private static final long serialVersionUID = 1L;
  /**
   * Both stay 0 unless they are set through the request or action constructors or through the
   * setters.
   */
  private int action = 0;
  private int actionQualifier = 0;

  /**
   * Constructor for EPSOriginalTransaction.
   */
  public EPSOriginalTransaction()
  {
    super(true);
  }

  /**
   * Constructor for EPSOriginalTransaction.
   * @param originalResult EPSResult
   */
  public EPSOriginalTransaction(EPSResult originalResult)
  {
    super(originalResult);
  }

  /**
   * Constructor for EPSOriginalTransaction.
   * @param originalResult EPSResult
   * @param action int
   */
  public EPSOriginalTransaction(EPSResult originalResult,
                                int action)
  {
    // The qualifier is always 0 with this constructor.
    this(originalResult);
    this.action = action;
    this.actionQualifier = 0;
  }

  /**
   * Constructor for EPSOriginalTransaction.
   * @param originalResult EPSResult
   * @param originalRequest EPSRequest
   */
  public EPSOriginalTransaction(EPSResult originalResult,
                                EPSRequest originalRequest)
  {
    // originalRequest must not be null. Its action and qualifier are copied as ints.
    this(originalResult);
    this.action = originalRequest.getAction();
    this.actionQualifier = originalRequest.getActionQualifier();
  }

  /**
   * Returns the action.
   * @return int
   */
  public int getAction()
  {
    return action;
  }

  /**
   * Sets the action.
   * @param action The action to set
   */
  public void setAction(int action)
  {
    this.action = action;
  }

  /**
   * Returns the actionQualifier.
   * @return int
   */
  public int getActionQualifier()
  {
    return actionQualifier;
  }

  /**
   * Sets the actionQualifier.
   * @param actionQualifier The actionQualifier to set
   */
  public void setActionQualifier(int actionQualifier)
  {
    this.actionQualifier = actionQualifier;
  }

  /**
   * Sets the action and actionQualifier.
   * @param action The action to set
   * @param actionQualifier The actionQualifier to set
   */
  public void setAction(int action,
                        int actionQualifier)
  {
    setAction(action);
    setActionQualifier(actionQualifier);
  }

  /**
   * The cast requires EPSResult's clone to return an instance of this subclass, as Object.clone
   * does.
   */
  public Object clone() throws CloneNotSupportedException
  {
    return (EPSOriginalTransaction) super.clone();
  }
}
