/*
 * Pairs a request with its result; neither is replaced after construction. The host's transaction
 * history is returned as an array of these.
 */
package valrorel.eft.interfaces;

public class EPSOperation
{
  private EPSRequest request;
  private EPSResult result;

  public EPSOperation(EPSRequest request,
                      EPSResult result)
  {
    this.request = request;
    this.result = result;
  }

  public EPSRequest getRequest()
  {
    return request;
  }

  public EPSResult getResult()
  {
    return result;
  }
}
