/*
 * Declares builders that turn an EPSRequest and a provider identifier into a String message for
 * each gift-card and reconciliation operation. The operations largely mirror
 * GiftCardHandlerInterface, though balance transfer has a builder here with no matching handler
 * method, and cashback is spelled CashBack here rather than Cashback.
 */
package valrorel.eft.interfaces.giftcard;

import valrorel.eft.interfaces.EPSRequest;

public interface GiftCardProviderInterface {     
    public String buildGiftCardRedeemMsg(EPSRequest eftRequest, String providerId);  
    public String buildGiftCardCashBackMsg(EPSRequest eftRequest, String providerId);    
    /**
     * Reversal builders take the same arguments as the forward ones, so any link to the original
     * transaction can only come from the EPSRequest itself.
     */
    public String buildGiftCardRedeemReversalMsg(EPSRequest eftRequest, String providerId);    
    public String buildGiftCardLoadMsg (EPSRequest eftRequest, String providerId);  
    public String buildGiftCardLoadReversalMsg(EPSRequest eftRequest, String providerId);   
    public String buildGiftCardRefundMsg(EPSRequest eftRequest, String providerId); 
    public String buildGiftCardRefundReversalMsg(EPSRequest eftRequest, String providerId);
    public String buildGiftCardActivateMsg(EPSRequest eftRequest, String providerId);
    public String buildGiftCardActivateReversalMsg(EPSRequest eftRequest, String providerId);
    public String buildGiftCardActivateAndLoadMsg(EPSRequest eftRequest, String providerId);
    public String buildGiftCardStopMsg(EPSRequest eftRequest, String providerId);
    public String buildGiftCardStopReversalMsg(EPSRequest eftRequest, String providerId);
    public String buildGiftCardBalanceEnquiryMsg(EPSRequest eftRequest, String providerId);
    public String buildGiftCardBalanceTransferMsg(EPSRequest eftRequest, String providerId);
    public String buildReconciliationWithClosureMsg(EPSRequest eftRequest, String providerId);
    public String buildReconciliationWithoutClosureMsg(EPSRequest eftRequest, String providerId);
    public String buildGiftCardCashoutMsg(EPSRequest eftRequest, String providerId);

    }
