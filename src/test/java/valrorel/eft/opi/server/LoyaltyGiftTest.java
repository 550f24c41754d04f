/*
 * Runs loyalty, gift and stored-value, top-up and agent requests through the server and POS
 * inherited from SimulatedServer. Each request goes through success, which asserts an overall
 * Success and returns the response. The test then checks fixed values in that response or in the
 * device requests that reached the POS. A separate case starts its own server with a second
 * Simulated core as the gift card core. It checks that an invalid e-voucher PAN fails.
 */
package valrorel.eft.opi.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.w3c.dom.Element;

import valrorel.eft.support.ServerProcess;
import valrorel.eft.support.TestPos;

/** Loyalty, gift and stored value, top-up and agent requests against OPIServer with the Simulated core. */
public class LoyaltyGiftTest extends SimulatedServer {

    /**
     * A loyalty card fragment sent as extra content on the award, redemption and balance requests.
     */
    private static final String LOYALTY_CARD = "<Loyalty><LoyaltyCard LoyaltyPAN=\"9876543210\"/></Loyalty>";

    /**
     * Uses the full response XML as the assertion message, so a failure shows what came back.
     */
    private static Element success(final String xml) throws Exception {
        final Element response = send(xml);
        assertEquals(TestPos.toXml(response), "Success", response.getAttribute("OverallResult"));
        return response;
    }

    @Test
    public void loyalty() throws Exception {
        Element response = success(pos.card("LoyaltySwipe", "", "0.00", ""));
        // The swipe sends no card, yet the response carries this fixed PAN and card type.
        assertEquals("9876543210987654", attr(response, "LoyaltyCard", "LoyaltyPAN"));
        assertEquals("6", attr(response, "LoyaltyCard", "LoyaltyCardType"));

        response = success(pos.card("LoyaltyAward", "", "20.00", LOYALTY_CARD));
        // A 20.00 award is expected to give a LoyaltyAmount of 200.
        assertEquals("200", text(response, "LoyaltyAmount"));

        response = success(pos.card("LoyaltyRedemption", "", "2.50", LOYALTY_CARD));
        // A 2.50 redemption is expected to give a LoyaltyAmount of 250 and a TotalAmount of 2.50.
        assertEquals("250", text(response, "LoyaltyAmount"));
        assertEquals("2.50", text(response, "TotalAmount"));

        success(pos.card("LoyaltyBalanceQuery", "", "0.00", LOYALTY_CARD));
        success(pos.card("LoyaltyAwardReversal", "", "20.00", ""));
        success(pos.card("LoyaltyRedemptionReversal", "", "2.50", ""));
        // After the reversals, at least one device request sent to the POS contains "reversal
        // successful".
        assertFalse(pos.deviceRequestsWith("reversal successful").isEmpty());
        // FUEL and SHOP come from SimulatedServer and are sent as the promotion's extra content.
        success(pos.card("PromotionAward", "", "25.00", FUEL + SHOP));
    }

    @Test
    public void giftAndStoredValue() throws Exception {
        // Every one of these five request types must answer with the same fixed balance, provider,
        // circuit and masked PAN.
        for (final String type : new String[] {"CardActivate", "CardStop", "StoreValueInCard", "RefundValueFromCard",
                "CardBalanceQuery"}) {
            final Element response = success(pos.card(type, "", "20.00", ""));
            assertEquals("12.34", text(response, "Balance"));
            assertEquals("GIVEX", text(response, "GiftCardProviderId"));
            assertEquals("Test Card", text(response, "CardCircuit"));
            assertEquals("123456****", text(response, "CardPAN"));
        }
        // Each reversal is followed by a check for the reversal text in the POS device requests.
        for (final String type : new String[] {"CardActivateReversal", "StoreValueInCardReversal"}) {
            success(pos.card(type, "", "20.00", ""));
            assertFalse(pos.deviceRequestsWith("reversal successful").isEmpty());
        }
    }

    @Test
    public void anInvalidEVoucherIsNotSentToTheGiftCardCore() throws Exception {
        final int port0 = ServerProcess.freePort();
        final int port1 = ServerProcess.freePort();
        // A dedicated server with two Simulated cores, core 1 acting as the gift card core, on
        // freshly chosen ports.
        try (ServerProcess giftServer = startServer(port0, port1, "NumEPSCores=2", "EPSCore0=Simulated",
                "EPSCore1=Simulated", "GiftCardCore=1", "TLSEnabled=false", "Channel1IP=127.0.0.1");
                TestPos giftPos = new TestPos(port0, port1)) {
            // The PAN "GIFT" is expected to give Failure rather than reach the gift card core.
            final Element response = giftPos.send(giftPos.card("CardActivate", "", "20.00",
                    "<CardValue><CardPAN>GIFT</CardPAN></CardValue>"));
            assertEquals(TestPos.toXml(response), "Failure", response.getAttribute("OverallResult"));
        }
    }

    @Test
    public void topUpAndAgents() throws Exception {
        Element response = success(pos.card("OpenTopUp", "", "0.00", ""));
        assertEquals("Vodafone Freedom Pack", text(response, "AdditionalProductInfo"));
        success(pos.card("OpenTopUpRefund", "", "10.00", ""));

        // One agent data block, with the reference REF1 and the value 10.00, is reused by both
        // agent requests.
        final String agent = "<PrivateData><Property Key=\"Organisation\" Value=\"Utility\"/>"
                + "<Property Key=\"Reference\" Value=\"REF1\"/><Property Key=\"Value\" Value=\"10.00\"/></PrivateData>";
        // Sent as a service request; the reference comes back as a Property value.
        response = success(pos.service("OnlineAgent", " RequestSubType=\"Authorisation\"",
                "<Agent>MobilePhonePrepaid</Agent>" + agent));
        assertEquals("REF1", attr(response, "Property", "Value"));

        // Sent as a card request with an amount, yet the reply is checked to be a ServiceResponse.
        response = success(pos.card("OnlineAgent", " RequestSubType=\"Authorisation\"", "10.00",
                "<Agent>BillPayment</Agent>" + agent));
        assertEquals("ServiceResponse", response.getTagName());
        assertEquals("123", attr(response, "Authorization", "ApprovalCode"));
        assertEquals("Utility Bill", text(response, "AdditionalProductInfo"));
    }
}
