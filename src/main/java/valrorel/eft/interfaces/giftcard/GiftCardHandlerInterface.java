/*
 * Declares the gift-card and reconciliation operations a handler exposes, each taking an
 * EPSRequest plus a provider identifier and yielding an EPSResult. The type parameter ties a
 * handler to one response type, which getReceipts returns and interpretResponse turns into an
 * EPSResult.
 */
package valrorel.eft.interfaces.giftcard;

import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;

/**
 * The bound T extends EFTResponse<T> makes T's getResponse return T itself, so a response type
 * serves as its own payload type.
 */
public interface GiftCardHandlerInterface<T extends EFTResponse<T>> {
    public T getReceipts();
    /**
     * Maps a handler-specific response into the common EPSResult type that the operation methods
     * return.
     */
    public EPSResult interpretResponse(T response) ;
    public EPSResult giftCardRedeem(EPSRequest eftRequest, String providerId);
    public EPSResult giftCardRedeemCashback(EPSRequest eftRequest, String providerId);
    public EPSResult giftCardCashout(EPSRequest eftRequest, String providerId);
    public EPSResult giftCardRedeemReversal(EPSRequest eftRequest, String providerId);
    public EPSResult giftCardLoad(EPSRequest eftRequest, String providerId);
    public EPSResult giftCardLoadReversal(EPSRequest eftRequest, String providerId);
    public EPSResult giftCardRefund(EPSRequest eftRequest, String providerId);
    public EPSResult giftCardRefundReversal(EPSRequest eftRequest, String providerId);
    public EPSResult giftCardActivate(EPSRequest eftRequest, String providerId);
    public EPSResult giftCardActivateAndLoad(EPSRequest eftRequest, String providerId);
    public EPSResult giftCardActivateReversal(EPSRequest eftRequest, String providerId);
    public EPSResult giftCardStop(EPSRequest eftRequest, String providerId);
    public EPSResult giftCardStopReversal(EPSRequest eftRequest, String providerId);
    public EPSResult giftCardBalanceEnquiry(EPSRequest eftRequest, String providerId);
    public EPSResult reconciliationWithClosure(EPSRequest eftRequest, String providerId);
    public EPSResult reconciliationWithoutClosure(EPSRequest eftRequest, String providerId);
}
