/*
 * Declares a generic wrapper whose only contract is returning a typed response payload.
 */
package valrorel.eft.interfaces.giftcard;

public interface EFTResponse<T> {
    public T getResponse();
}
