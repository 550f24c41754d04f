/*
 * Card, voucher and cheque requests sent through the POS of SimulatedServer to OPIServer with the
 * Simulated core. Each test checks the response's result and fields with text and attr, and uses
 * deviceRequestsWith to check the menus, prompts and receipts the core sent to the POS while
 * handling the request. The expected codes, masked PANs and amounts are the values the Simulated
 * core returns for these requests. One test changes the POS's menu answer and restores it in a
 * finally block, so later tests get the usual answer.
 */
package valrorel.eft.opi.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.w3c.dom.Element;

/** Card, voucher and cheque payments against OPIServer with the Simulated core. */
public class CardServiceTest extends SimulatedServer {

    @Test
    public void cardPaymentWithItsMenu() throws Exception {
        final Element response = send(pos.card("CardPayment", "", "10.00", ""));
        assertEquals("Success", response.getAttribute("OverallResult"));
        assertEquals("10.00", text(response, "TotalAmount"));
        assertEquals("1234", attr(response, "Authorization", "ApprovalCode"));
        // Only the first six and last four digits of the PAN are shown.
        assertEquals("012345******1234", attr(response, "Authorization", "CardPAN"));
        assertEquals("VISA", attr(response, "Authorization", "CardCircuit"));
        assertEquals("1", attr(response, "Authorization", "CardType"));
        // The card menu and a confirmation prompt both reached the POS, as did the approval code.
        assertFalse(pos.deviceRequestsWith("Accept - VISA").isEmpty());
        assertFalse(pos.deviceRequestsWith("GetConfirmation").isEmpty());
        assertFalse(pos.deviceRequestsWith("authorisation code: 1234").isEmpty());
    }

    @Test
    public void paymentByCardWithItemsCashbackAndOtherCurrency() throws Exception {
        final String byCard = " RequestSubType=\"PaymentByCard\"";
        // A null amount leaves the TotalAmount to the extra XML, which adds a currency and
        // cashback plus the two sale items FUEL and SHOP.
        Element response = send(pos.card("CardPayment", byCard, null,
                "<TotalAmount Currency=\"GBP\" CashBackAmount=\"5.00\">25.00</TotalAmount>" + FUEL + SHOP));
        assertEquals("Success", response.getAttribute("OverallResult"));
        assertEquals("5.00", attr(response, "TotalAmount", "CashBackAmount"));
        assertEquals(2, response.getElementsByTagName("SaleItem").getLength());
        assertFalse(pos.deviceRequestsWith("CASHBACK DUE").isEmpty());
        assertFalse(pos.deviceRequestsWith("Printer").isEmpty());

        response = send(pos.card("CardPayment", byCard, null, "<TotalAmount Currency=\"USD\">10.00</TotalAmount>"));
        assertEquals("Success", response.getAttribute("OverallResult"));
        assertEquals("USD", attr(response, "TotalAmount", "Currency"));
        // The amount stays in USD, and the GBP in DCCCurrency shows the core applied a currency
        // conversion.
        assertEquals("GBP", attr(response, "TotalAmount", "DCCCurrency"));
    }

    @Test
    public void refundAndReversal() throws Exception {
        Element response = send(pos.card("PaymentRefund", "", "5.00", ""));
        assertEquals("Success", response.getAttribute("OverallResult"));
        assertEquals("4321", attr(response, "Authorization", "ApprovalCode"));
        assertFalse(pos.deviceRequestsWith("authorisation code: 4321").isEmpty());

        // The reversal names the original by terminal, acquirer reference, time and approval code;
        // the core reports success and prints "reversal successful".
        response = send(pos.card("PaymentReversal", "", "12.34", "<OriginalTransaction TerminalID=\"Simulator\" "
                + "AcquirerTransactionReference=\"1\" TimeStamp=\"2026-12-17T10:00:00\" ApprovalCode=\"4321\"/>"));
        assertEquals("Success", response.getAttribute("OverallResult"));
        assertFalse(pos.deviceRequestsWith("reversal successful").isEmpty());
    }

    @Test
    public void preAuthorisationThenFinancialAdvice() throws Exception {
        Element response = send(pos.card("CardPreAuthorisation", "", "30.00", ""));
        assertEquals("Success", response.getAttribute("OverallResult"));
        assertEquals("123456******3456", attr(response, "Authorization", "CardPAN"));
        // The reference from the pre-authorisation is passed back in the financial advice's
        // OriginalTransaction.
        final String reference = attr(response, "Authorization", "AcquirerTransactionReference");

        response = send(pos.card("CardFinancialAdvice", "", "30.00",
                "<OriginalTransaction TerminalID=\"Simulator\" AcquirerTransactionReference=\"" + reference + "\"/>"));
        assertEquals("Success", response.getAttribute("OverallResult"));
        assertEquals("30.00", text(response, "TotalAmount"));
        assertFalse(pos.deviceRequestsWith("Printer").isEmpty());
    }

    @Test
    public void voucherPaymentAndDiscount() throws Exception {
        Element response = send(pos.card("CardPayment", " RequestSubType=\"PaymentByVoucher\"", "25.00",
                FUEL + SHOP + "<VoucherData Type=\"Payment\"><Code>V123</Code></VoucherData>"));
        assertEquals("Success", response.getAttribute("OverallResult"));
        assertEquals("Payment", attr(response, "VoucherData", "Type"));
        assertEquals("V123", text(response, "Code"));
        // The Simulated core values voucher V123 at 5 against a 25.00 sale.
        assertEquals("5", text(response, "Value"));
        assertEquals("Voucher", attr(response, "Authorization", "CardCircuit"));

        response = send(pos.card("Discount", " RequestSubType=\"PromotionDiscount\"", "25.00",
                FUEL + SHOP + "<VoucherData Type=\"Discount\"><Code>D456</Code></VoucherData>"));
        assertEquals("Success", response.getAttribute("OverallResult"));
        assertEquals("Discount", attr(response, "VoucherData", "Type"));
        assertEquals("D456", text(response, "Code"));
        // The promotion discount for the same items comes to 0.68.
        assertEquals("0.68", text(response, "Value"));
    }

    @Test
    public void chequePaymentReturnsTheChequeRead() throws Exception {
        final Element response = send(pos.card("CardPayment", " RequestSubType=\"PaymentByCheque\"", "7.00", ""));
        assertEquals("Success", response.getAttribute("OverallResult"));
        assertFalse(pos.deviceRequestsWith("ReadCheque").isEmpty());
        // The cheque number, account and routing come from the cheque read through the ReadCheque
        // device request.
        assertEquals("000123", text(response, "ChequeNumber"));
        assertEquals("12345678", text(response, "ChequeAccount"));
        assertEquals("400100", text(response, "ChequeRouting"));
    }

    @Test
    public void declinedCardAndWrongProviderFail() throws Exception {
        // Answering "5" to the card menu leads the core to decline; the finally block puts back
        // "1" because pos is shared with the other tests.
        pos.answers.put("menu", "5");
        try {
            final Element response = send(pos.card("CardPayment", "", "10.00", ""));
            assertEquals("Failure", response.getAttribute("OverallResult"));
            assertFalse(pos.deviceRequestsWith("declining").isEmpty());
        } finally {
            pos.answers.put("menu", "1");
        }
        final Element response = send(pos.card("CardPayment", " RequestSubType=\"PaymentByCard\"", "3.00",
                "<PaymentProviderName>OtherProvider</PaymentProviderName>"));
        assertEquals("Failure", response.getAttribute("OverallResult"));
        assertFalse(pos.deviceRequestsWith("INVALID CORE").isEmpty());
    }
}
