package valrorel.eft.opi.server;

import java.math.BigDecimal;
import java.util.List;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.opi.messages.OPICardServiceSession;

/**
 * This class works on the product list of the request given to setRequest and changes it in place.
 * The payment history passed to the constructor is only read.
 */
public class OPIServerItemValidator {
    EPSLogger log = EPSLogger.getEPSLogger(OPIServer.class);

    /**
     * The defaults are kept as strings so the BigDecimal holds exactly 0.01 and 1.0.
     */
    private static final String MAX_ITEM_VALIDATION_VALUE_DISCREPANCY = "0.01";
    private BigDecimal maxItemValidationValueDiscrepancy = new BigDecimal(MAX_ITEM_VALIDATION_VALUE_DISCREPANCY);
    private static final String MAX_ITEM_VALIDATION_PERCENTAGE_DISCREPANCY = "1.0";
    private BigDecimal maxItemValidationPercentageDiscrepancy = new BigDecimal(MAX_ITEM_VALIDATION_PERCENTAGE_DISCREPANCY);


    /**
     * Holds the amount still to be attributed, starting at the requested split payment value.
     * Comparisons use BigDecimal.compareTo, so 5.0 and 5.00 are equal. A negative amount is
     * neither notClear nor isClear: it stops every loop guarded by notClear but is not reported as
     * matched.
     */
    private class SplitPaymentExcess {
        private BigDecimal value = new BigDecimal(0);

        private SplitPaymentExcess(BigDecimal value) {
            this.value = value;
        }

        private void clear() {
            value = new BigDecimal(0);
        }

        private void reduce(BigDecimal delta) {
            value = value.subtract(delta);
        }

        private int compareTo(BigDecimal comparee) {
            return value.compareTo(comparee);
        }

        /**
         * This overload takes a BigDecimal and does not override Object.equals; scale is ignored.
         */
        private boolean equals(BigDecimal comparee) {
            return value.compareTo(comparee) == 0;
        }

        private boolean notClear() {
            return value.signum() > 0;
        }

        private boolean isClear() {
            return value.signum() == 0;
        }
    }

    /**
     * splitPaymentExcess and fuelFirst are set only by apportionSplitPayment, and the private
     * steps rely on them. setRequest must be called before any other method.
     */
    private SplitPaymentExcess splitPaymentExcess;
    private boolean fuelFirst;
    private EPSRequest request;
    private List<OPICardServiceSession> paymentHistory;


    public OPIServerItemValidator(EPSProperties properties, List<OPICardServiceSession> paymentHistory) {
        // Properties override the defaults. The limit read here is in currency units, while the
        // percentage limit is in percent (1.0 means 1%). A property text that is not a number
        // makes the BigDecimal constructor throw NumberFormatException.
        maxItemValidationValueDiscrepancy =
                new BigDecimal(
                        properties.getProperty(
                                "MaxItemValidationValueDiscrepancy",
                                MAX_ITEM_VALIDATION_VALUE_DISCREPANCY));
        maxItemValidationPercentageDiscrepancy =
                new BigDecimal(
                        properties.getProperty(
                                "MaxItemValidationPercentageDiscrepancy",
                                MAX_ITEM_VALIDATION_PERCENTAGE_DISCREPANCY));
        this.paymentHistory = paymentHistory;
    }

    public void setRequest(EPSRequest request) {
        this.request = request;
    }

    /***********************************************************************************************
     * General validation of each itemised product, filling in a missing quantity or unit price and
     * resolving sign and value conflicts
     ***********************************************************************************************
     */
    public void checkItemConsistency() {
        EPSProduct product;
        BigDecimal calculatedQuantity, calculatedPrice, valueDiff, valueCheck, percentageDiff;

        for (int i = 0; i < request.getProducts().size(); i++) {
            product = request.getProducts().get(i);

            // The branches are tried in this order, so a line with both quantity and unit price is
            // only sign-aligned here, never recalculated.
            if (product.getQuantity() != null && product.getQuantity().signum() != 0 && product.getUnitPrice() != null && product.getUnitPrice().signum() != 0) {
                // Quantity != 0 and UnitPrice != 0 - make sure Quantity and Value have the same sign
                if (product.getQuantity().signum() != product.getValue().signum()) {
                    if (product.getQuantity().signum() < 0) {
                        log.info("item " + (i + 1) + ": setting value negative to match quantity");
                        product.setValue(product.getValue().negate());
                    } else {
                        // so we need to set the quantity to NEGATIVE
                        // whether the unit price is positive or negative, leave it
                        if (product.getValue().signum() < 0) {
                            log.info("item " + (i + 1) + ": setting quantity negative to match value");
                            product.setQuantity(product.getQuantity().negate());
                        }
                    }
                }
            } else if (product.getQuantity() != null && product.getQuantity().signum() != 0) {
                // Quantity != 0 but UnitPrice not set
                if (product.getValue().signum() != 0) {
                    if (product.getQuantity().signum() != product.getValue().signum()) {
                        if (product.getQuantity().signum() < 0) {
                            log.info("item " + (i + 1) + ": setting value negative to match quantity");
                            product.setValue(product.getValue().negate());
                        } else if (product.getValue().signum() < 0) {
                            log.info("item " + (i + 1) + ": setting quantity negative to match value");
                            product.setQuantity(product.getQuantity().negate());
                        }
                    }
                    // calculate UNITPRICE as Value/Quantity with precision of value
                    log.info("item " + (i + 1) + ": unit price not set - calculating from value/quantity");
                    // With a quantity of -2 and value 5.00, the value becomes -5.00 and the unit
                    // price -5.00/-2 = 2.50. The result takes the value's scale, so a value of 10
                    // over 3 gives 3.
                    calculatedPrice = product.getValue().divide(product.getQuantity(), product.getValue().scale(), BigDecimal.ROUND_HALF_UP);
                    product.setUnitPrice(calculatedPrice);
                }
            } else if (product.getUnitPrice() != null && product.getUnitPrice().signum() != 0) {
                // UnitPrice != 0 but Quantity not set
                if (product.getValue().signum() != 0) {
                    // calculate QUANTITY as Value/UnitPrice with precision of value
                    log.info("item " + (i + 1) + ": quantity not set - calculating from value/unit price");
                    // A value of 5.00 over a unit price of 1.499 gives 3.34. The quantity takes
                    // whatever sign the division gives.
                    calculatedQuantity = product.getValue().divide(product.getUnitPrice(), product.getValue().scale(), BigDecimal.ROUND_HALF_UP);
                    product.setQuantity(calculatedQuantity);
                }
            } else {
                // neither Quantity nor UnitPrice set, so use a quantity of +/-1 and the value as unit price
                log.info("item " + (i + 1) + ": assigning quantity and unit price");
                // A zero value gets quantity 1 and unit price 0.
                if (product.getValue().signum() < 0) {
                    product.setQuantity(BigDecimal.valueOf(-1));
                } else {
                    product.setQuantity(BigDecimal.valueOf(1));
                }
                product.setUnitPrice(product.getValue());
            }

            // now compare Quantity x UnitPrice with Value, with a discrepancy check

            if (product.getValue().signum() == 0) {
                //special test for zero value items (e.g. special offers)
                if (product.getQuantity() != null && product.getQuantity().signum() != 0 && product.getUnitPrice() != null && product.getUnitPrice().signum() != 0) {
                    //ignore 0 value items, but if Qty and/or UP are specified, then set Qty to 0
                    log.info("item " + (i + 1) + ": value/unitprice/quantity mismatch - resetting quantity to 0");
                    // The value stays 0; only the quantity is cleared, so quantity x unit price
                    // matches it.
                    product.setQuantity(new BigDecimal(0));
                }
            } else {
                // compareTo ignores scale, so 1.000 also counts as a quantity of 1. A quantity of
                // -1 goes to the general check below.
                if (product.getQuantity().compareTo(BigDecimal.valueOf(1)) == 0) {
                    // a quantity of 1 only needs the unit price to match the value
                    if (product.getValue().compareTo(product.getUnitPrice().setScale(product.getValue().scale(), BigDecimal.ROUND_DOWN)) != 0) {
                        log.info("item " + (i + 1) + ": value/unitprice mismatch - resetting unitprice to " + product.getValue());
                        product.setUnitPrice(product.getValue());
                    }
                } else {
                    // explicitly check for discrepancy between Value and Quantity x UnitPrice
                    valueCheck = product.getQuantity().multiply(product.getUnitPrice()).setScale(product.getValue().scale(), BigDecimal.ROUND_DOWN);
                    valueDiff = product.getValue().subtract(valueCheck).abs();
                    // divide() is given only a rounding mode, so percentageDiff keeps the scale of
                    // valueDiff, which is the value's scale. For a value of 10.00 against 3 x
                    // 3.33, valueDiff is 0.01 and the percentage is 1.00/10.00 = 0.10, which is
                    // within both default limits. With a negative value the percentage is taken
                    // against the size of the value, so it stays positive and both limits apply.
                    percentageDiff = valueDiff.multiply(BigDecimal.valueOf(100)).divide(product.getValue().abs(), BigDecimal.ROUND_HALF_UP);
                    // Exceeding either limit alone triggers recalculation. A value of 10.00
                    // against 3 x 3.00 differs by 1.00, so the unit price becomes 10.00/3 = 3.33,
                    // kept at the unit price's own scale.
                    if (valueDiff.compareTo(maxItemValidationValueDiscrepancy) > 0 || percentageDiff.compareTo(maxItemValidationPercentageDiscrepancy) > 0) {
                        calculatedPrice = product.getValue().divide(product.getQuantity(), product.getUnitPrice().scale(), BigDecimal.ROUND_HALF_UP);
                        log.info("item " + (i + 1) + ": value/unitprice mismatch - recalculating unitprice as " + calculatedPrice);
                        product.setUnitPrice(calculatedPrice);
                    }
                }
            }
        }
    }

    /***********************************************************************************************
     * Swaps the signs of all items when the overall item value of a refund is negative
     ***********************************************************************************************
     */
    public void checkItemSigns() {
        // The total starts from element 0, so the list must hold at least one product.
        BigDecimal itemTotal = request.getProducts().get(0).getValue();

        for (int i = 1; i < request.getProducts().size(); i++) {
            EPSProduct product = request.getProducts().get(i);
            itemTotal = itemTotal.add(product.getValue());
        }

        if (itemTotal.signum() < 0) {
            // Only actions 2 and 15 flip signs; for any other action a negative total is just
            // logged.
            if (request.getAction() == EPSRequest.REFUND || request.getAction() == EPSRequest.SVC_ADD) {
                // this is a refund, so the overall value must be +ve and the signs for individual items
                // must be swapped too
                log.info("overall item value should be +ve for refund - swapping all item signs");
                EPSProduct product;
                for (int i = 0; i < request.getProducts().size(); i++) {
                    product = request.getProducts().get(i);
                    // The quantity is negated too, so it must already be filled in by
                    // checkItemConsistency. The unit price keeps its sign, so quantity x unit
                    // price still has the sign of the value.
                    product.setValue(product.getValue().negate());
                    product.setQuantity(product.getQuantity().negate());
                }

                itemTotal = itemTotal.negate();
            } else {
                log.warn("overall item value is negative");
            }
        }
    }

    /***********************************************************************************************
     * This repeatedly removes products from the current request if they have already been paid for
     * by earlier payments in the same split-payment sequence and reduces the value of ("shaves")
     * (by subtraction) some products if they have been partly-paid.
     ***********************************************************************************************
     */
    private void removePaidProducts() {
        EPSProduct currentProduct, previousProduct;
        EPSResult previousPayment;
        OPICardServiceSession paymentSession;
        String paymentID;

        // Earlier sessions are scanned in list order, and the scan stops as soon as the excess is
        // used up.
        for (int i = 0; i < paymentHistory.size() && splitPaymentExcess.notClear(); i++) {
            paymentSession = paymentHistory.get(i);
            // Sessions with action 30 or 2 are skipped; every other session counts as an earlier
            // payment.
            if (paymentSession.getRequest().getAction() != EPSRequest.DISCOUNT && paymentSession.getRequest().getAction() != EPSRequest.REFUND) {
                // skip earlier sessions with action 30 or 2
                if (paymentSession.getResult().getVoucher() != null) {
                    paymentID = "voucher " + paymentSession.getResult().getVoucher().getCode();
                } else if (paymentSession.getResult().getCard() != null) {
                    paymentID = "card " + paymentSession.getResult().getCard().getPan();
                } else {
                    paymentID = "earlier payment";
                }

                previousPayment = paymentSession.getResult();
                for (int j = 0; j < previousPayment.getProducts().size() && splitPaymentExcess.notClear(); j++) {
                    previousProduct = previousPayment.getProducts().get(j);
                    // Only the result's products are consulted, and only accepted ones take lines
                    // off the current request.
                    if (previousProduct.isAccepted()) {
                        // only remove items that have been accepted in previous payments
                        for (int k = request.getProducts().size() - 1; k >= 0 && splitPaymentExcess.notClear(); k--) {
                            currentProduct = request.getProducts().get(k);
                            if (currentProduct.getEftCodeString().equals(previousProduct.getEftCodeString())) {
                                // A line whose value does not exceed the remaining excess is
                                // removed whole. A line with a negative value always qualifies and
                                // raises the excess.
                                if (splitPaymentExcess.compareTo(currentProduct.getValue()) >= 0) {
                                    // the whole item fits within the excess, so remove it and reduce
                                    // splitPaymentExcess by its value
                                    log.info("removing item " + currentProduct.getLineItem() + " (" + currentProduct.getDescription() + ") already paid by " + paymentID);
                                    request.getProducts().remove(k);
                                    splitPaymentExcess.reduce(currentProduct.getValue());
                                } else {
                                    log.info("reducing value of item " + currentProduct.getLineItem() + " (" + currentProduct.getDescription() + ") already part-paid by " + paymentID);

                                    // The line keeps only the part above the remaining excess,
                                    // e.g. 30.00 with 12.50 excess becomes 17.50. That uses up the
                                    // whole excess, hence the clear below.
                                    currentProduct.setValue(currentProduct.getValue().subtract(splitPaymentExcess.value));

                                    if (currentProduct.isFuel()) {
                                        // leave the unit price intact and alter the volume (quantity) to match
                                        currentProduct.setQuantity(currentProduct.getValue().divide(currentProduct.getUnitPrice(), BigDecimal.ROUND_HALF_UP));
                                    } else {
                                        // set the quantity to 1 and the unit price to the new lower, part-paid value
                                        currentProduct.setUnitPrice(currentProduct.getValue());
                                        currentProduct.setQuantity(new BigDecimal(1));
                                    }

                                    splitPaymentExcess.clear();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void checkForExactItemMatch() {
    }

    /***********************************************************************************************
     * Deletes all the dispensible fuel items from the item list
     ***********************************************************************************************
     */
    private void removeDispensableFuelItems() {
        // The loop removes from the end so the indices still to be visited do not shift.
        for (int i = request.getProducts().size() - 1; i >= 0; i--) {
            if (request.getProducts().get(i).isDispensableFuel()) {
                request.getProducts().remove(i);
            }
        }
    }

    /***********************************************************************************************
     * Deletes all the fuel-related items (but not the actual fuel items) from the item list
     ***********************************************************************************************
     */
    private void removeFuelRelatedItems() {
        for (int i = request.getProducts().size() - 1; i >= 0; i--) {
            // Fuel-related means fuel but not dispensable fuel.
            if (request.getProducts().get(i).isFuel() && !request.getProducts().get(i).isDispensableFuel()) {
                request.getProducts().remove(i);
            }
        }
    }

    /***********************************************************************************************
     * Deletes all non-fuel items from the item list
     ***********************************************************************************************
     */
    private void removeDryItems() {
        for (int i = request.getProducts().size() - 1; i >= 0; i--) {
            // Dry means not fuel at all, dispensable or otherwise.
            if (!request.getProducts().get(i).isFuel()) {
                request.getProducts().remove(i);
            }
        }
    }

    /***********************************************************************************************
     * Checks whether the split payment excess matches the total of one or more item groups
     * (dispensible fuel, fuel-related, dry) and removes the matching group(s) from the item list
     ***********************************************************************************************
     */
    private void checkForItemGroupMatch() {
        BigDecimal fuelRelatedTotal = new BigDecimal(0);
        BigDecimal dispensableFuelTotal = new BigDecimal(0);
        BigDecimal dryTotal = new BigDecimal(0);
        EPSProduct product;

        if (splitPaymentExcess.isClear()) {
            // nothing to do here so get out before the loop gets started
            return;
        }

        // Each line falls into exactly one group: dispensable fuel, then other fuel, then
        // everything else.
        for (int i = request.getProducts().size() - 1; i >= 0; i--) {
            product = request.getProducts().get(i);

            if (product.isDispensableFuel()) {
                dispensableFuelTotal = dispensableFuelTotal.add(product.getValue());
            } else if (product.isFuel()) {
                fuelRelatedTotal = fuelRelatedTotal.add(product.getValue());
            } else {
                dryTotal = dryTotal.add(product.getValue());
            }
        }

        // Only the first matching combination in priority order is removed. compareTo ignores
        // scale, and an empty group totals zero, so it cannot match the non-zero excess.
        if (fuelFirst) {
            // the checks below are performed in priority order
            if (splitPaymentExcess.compareTo(dispensableFuelTotal) == 0) {
                log.info("split payment excess matches the dispensible fuel item(s) - removing them from the list");
                removeDispensableFuelItems();
                splitPaymentExcess.reduce(dispensableFuelTotal);
            } else if (splitPaymentExcess.compareTo(fuelRelatedTotal) == 0) {
                log.info("split payment excess matches the fuel-related item(s) - removing them from the list");
                removeFuelRelatedItems();
                splitPaymentExcess.reduce(fuelRelatedTotal);
            } else if (splitPaymentExcess.compareTo(dispensableFuelTotal.add(fuelRelatedTotal)) == 0) {
                log.info("split payment excess matches the general fuel item(s) - removing them from the list");
                removeDispensableFuelItems();
                removeFuelRelatedItems();
                splitPaymentExcess.reduce(dispensableFuelTotal);
                splitPaymentExcess.reduce(fuelRelatedTotal);
            } else if (splitPaymentExcess.compareTo(dryTotal) == 0) {
                log.info("split payment excess matches the dry item(s) - removing them from the list");
                removeDryItems();
                splitPaymentExcess.reduce(dryTotal);
            } else if (splitPaymentExcess.compareTo(dryTotal.add(fuelRelatedTotal)) == 0) {
                log.info("split payment excess matches the non-dispensible fuel item(s) - removing them from the list");
                removeDryItems();
                removeFuelRelatedItems();
                splitPaymentExcess.reduce(dryTotal);
                splitPaymentExcess.reduce(fuelRelatedTotal);
            }
        } else {
            // the checks below are performed in priority order
            if (splitPaymentExcess.compareTo(dryTotal) == 0) {
                log.info("split payment excess matches the dry item(s) - removing them from the list");
                removeDryItems();
                splitPaymentExcess.reduce(dryTotal);
            } else if (splitPaymentExcess.compareTo(fuelRelatedTotal) == 0) {
                log.info("split payment excess matches the fuel-related item(s) - removing them from the list");
                removeFuelRelatedItems();
                splitPaymentExcess.reduce(fuelRelatedTotal);
            } else if (splitPaymentExcess.compareTo(dryTotal.add(fuelRelatedTotal)) == 0) {
                log.info("split payment excess matches the non-dispensible fuel item(s) - removing them from the list");
                removeDryItems();
                removeFuelRelatedItems();
                splitPaymentExcess.reduce(dryTotal);
                splitPaymentExcess.reduce(fuelRelatedTotal);
            } else if (splitPaymentExcess.compareTo(dispensableFuelTotal) == 0) {
                log.info("split payment excess matches the dispensible fuel item(s) - removing them from the list");
                removeDispensableFuelItems();
                splitPaymentExcess.reduce(dispensableFuelTotal);
            } else if (splitPaymentExcess.compareTo(dispensableFuelTotal.add(fuelRelatedTotal)) == 0) {
                log.info("split payment excess matches the general fuel item(s) - removing them from the list");
                removeDispensableFuelItems();
                removeFuelRelatedItems();
                splitPaymentExcess.reduce(dispensableFuelTotal);
                splitPaymentExcess.reduce(fuelRelatedTotal);
            }
        }

        if (splitPaymentExcess.notClear()) {
            log.info("unable to clear split payment excess by attributing to item groups");
        }
    }

    /***********************************************************************************************
     * Tries to reduce the value/number of any dispensible fuel product lines such that the total
     * payable value is equal to the requested payment value
     ***********************************************************************************************
     */
    private boolean apportionAgainstDispensableFuelItems() {
        boolean itemsUpdated = false;
        EPSProduct product;
        BigDecimal dispensableFuelTotal = new BigDecimal(0), splitPaymentResidue;

        for (int i = request.getProducts().size() - 1; i >= 0; i--) {
            product = request.getProducts().get(i);
            if (product.isDispensableFuel()) {
                dispensableFuelTotal = dispensableFuelTotal.add(product.getValue());
            }
        }

        // The residue is what remains of the group if exactly the excess is taken off it. Fuel
        // lines of 20.00, 15.00 and 5.00 with an excess of 25.00 give a residue of 15.00. Keeping
        // the 15.00 line and removing the other two takes off exactly 25.00. It is computed once;
        // that stays valid because the first loop either clears the excess or changes nothing.
        splitPaymentResidue = dispensableFuelTotal.subtract(splitPaymentExcess.value);

        for (int i = request.getProducts().size() - 1; i >= 0 && splitPaymentExcess.notClear(); i--) {
            product = request.getProducts().get(i);
            if (product.isDispensableFuel()) {

                if (splitPaymentExcess.equals(product.getValue())) {
                    // Exact match on a fuel item's value, so it can be removed
                    log.info("split payment excess matches exactly fuel item #" + (i + 1) + "  (" + product.getDescription() + ") - removing it from list");
                    request.getProducts().remove(i);
                    splitPaymentExcess.clear();
                    itemsUpdated = true;
                } else {
                    // Not an exact match, so check if the split payment residue matches this item's value
                    if (splitPaymentResidue.compareTo(product.getValue()) == 0) {
                        // Exact match on a fuel item's value, so remove all others (but not this one)
                        log.info("split payment residue matches exactly fuel item #" + (i + 1) + "  (" + product.getDescription() + ") - removing other fuel items from list");
                        EPSProduct residueProduct = product;
                        for (int j = request.getProducts().size() - 1; j >= 0; j--) {
                            product = request.getProducts().get(j);
                            if (product.isDispensableFuel() && product != residueProduct) {
                                request.getProducts().remove(j);
                            }
                        }
                        splitPaymentExcess.clear();
                        itemsUpdated = true;
                    }
                }
            }
        }

        // This greedy pass runs from the end of the list. Whole lines are removed while they fit,
        // and the first line that does not fit is shaved by the remaining excess, which always
        // clears it. If the excess survives this loop, every dispensable fuel line has been
        // removed.
        for (int i = request.getProducts().size() - 1; i >= 0 && splitPaymentExcess.notClear(); i--) {
            product = request.getProducts().get(i);
            if (product.isDispensableFuel()) {
                if (splitPaymentExcess.compareTo(product.getValue()) >= 0) {
                    // the whole item fits within the excess, so remove it and reduce
                    // splitPaymentExcess by its value
                    log.info("removing fuel item #" + (i + 1) + "  (" + product.getDescription() + ") to reduce split payment excess");
                    splitPaymentExcess.reduce(product.getValue());
                    request.getProducts().remove(i);
                    itemsUpdated = true;
                } else {
                    // shave the value to actually equal the requested payment amount
                    product.setValue(product.getValue().subtract(splitPaymentExcess.value));
                    // leave the unit price intact and alter the volume (quantity) to match
                    log.info("reducing value/volume of fuel item #" + (i + 1) + "  (" + product.getDescription() + ") to clear split payment excess");
                    // divide() with only a rounding mode keeps the value's scale, so the volume is
                    // rounded to the money scale: 12.34 at 1.499 gives 8.23.
                    product.setQuantity(product.getValue().divide(product.getUnitPrice(), BigDecimal.ROUND_HALF_UP));
                    splitPaymentExcess.clear();

                    itemsUpdated = true;
                }
            }
        }

        if (splitPaymentExcess.notClear()) {
            log.info("unable to clear split payment excess by attributing to fuel items");
        }
        return itemsUpdated;
    }

    /***********************************************************************************************
     * Tries to reduce the value/number of any fuel-related (but not dispensible fuel) product lines
     * such that the total payable value is equal to the requested payment value
     ***********************************************************************************************
     */
    private boolean apportionAgainstFuelRelatedItems() {
        boolean itemsUpdated = false;
        EPSProduct product;
        BigDecimal fuelRelatedTotal = new BigDecimal(0), splitPaymentResidue;

        for (int i = request.getProducts().size() - 1; i >= 0; i--) {
            product = request.getProducts().get(i);
            if (product.isFuel() && !product.isDispensableFuel()) {
                fuelRelatedTotal = fuelRelatedTotal.add(product.getValue());
            }
        }

        // This uses the same residue rule as for dispensable fuel. Keeping the one line equal to
        // the residue removes exactly the excess.
        splitPaymentResidue = fuelRelatedTotal.subtract(splitPaymentExcess.value);

        for (int i = request.getProducts().size() - 1; i >= 0 && splitPaymentExcess.notClear(); i--) {
            product = request.getProducts().get(i);
            if (product.isFuel() && !product.isDispensableFuel()) {
                if (splitPaymentExcess.equals(product.getValue())) {
                    // Exact match on a non-dispensible-fuel item's value, so it can be removed
                    log.info("split payment excess matches exactly fuel-related item #" + (i + 1) + "  (" + product.getDescription() + ") - removing it from list");
                    request.getProducts().remove(i);
                    splitPaymentExcess.clear();
                    itemsUpdated = true;
                } else {
                    // Not an exact match, so check if the split payment residue matches this item's value
                    if (splitPaymentResidue.compareTo(product.getValue()) == 0) {
                        // Exact match on a fuel-related item's value, so remove all others (but not this one)
                        log.info("split payment residue matches exactly fuel-related item #" + (i + 1) + "  (" + product.getDescription() + ") - removing other fuel-related items from list");
                        EPSProduct residueProduct = product;
                        for (int j = request.getProducts().size() - 1; j >= 0; j--) {
                            product = request.getProducts().get(j);
                            if (product.isFuel() && !product.isDispensableFuel() && product != residueProduct) {
                                request.getProducts().remove(j);
                            }
                        }
                        splitPaymentExcess.clear();
                        itemsUpdated = true;
                    }
                }
            }
        }

        for (int i = request.getProducts().size() - 1; i >= 0 && splitPaymentExcess.notClear(); i--) {
            product = request.getProducts().get(i);
            if (product.isFuel() && !product.isDispensableFuel()) {
                if (splitPaymentExcess.compareTo(product.getValue()) >= 0) {
                    // the whole item fits within the excess, so remove it and reduce
                    // splitPaymentExcess by its value
                    log.info("removing fuel-related item #" + (i + 1) + "  (" + product.getDescription() + ") to reduce split payment excess");
                    splitPaymentExcess.reduce(product.getValue());
                    request.getProducts().remove(i);
                    itemsUpdated = true;
                } else {
                    // The shaved line is reset to quantity 1 with unit price equal to the new
                    // value, so quantity x unit price still equals the value.
                    product.setValue(product.getValue().subtract(splitPaymentExcess.value));
                    // explicitly set the unit price equal to the new value leaving the quantity as 1
                    log.info("reducing value of fuel-related item #" + (i + 1) + "  (" + product.getDescription() + ") to clear split payment excess");
                    product.setUnitPrice(product.getValue());
                    product.setQuantity(new BigDecimal(1));
                    splitPaymentExcess.clear();

                    itemsUpdated = true;
                }
            }
        }

        if (splitPaymentExcess.notClear()) {
            log.info("unable to clear split payment excess by attributing to fuel-related items");
        }
        return itemsUpdated;
    }

    /***********************************************************************************************
     * Tries to reduce the value of any non-fuel product lines such that the total payable value is
     * equal to the requested payment value
     ***********************************************************************************************
     */
    private boolean apportionAgainstDryItems() {
        boolean itemsUpdated = false;
        EPSProduct product;
        BigDecimal dryTotal = new BigDecimal(0), splitPaymentResidue;

        for (int i = request.getProducts().size() - 1; i >= 0; i--) {
            product = request.getProducts().get(i);
            if (!product.isFuel()) {
                dryTotal = dryTotal.add(product.getValue());
            }
        }

        // This uses the same residue rule as for dispensable fuel, applied to non-fuel lines.
        splitPaymentResidue = dryTotal.subtract(splitPaymentExcess.value);

        for (int i = request.getProducts().size() - 1; i >= 0 && splitPaymentExcess.notClear(); i--) {
            product = request.getProducts().get(i);
            if (!product.isFuel()) {
                if (splitPaymentExcess.equals(product.getValue())) {
                    // Exact match on a dry item's value, so it can be removed
                    log.info("split payment excess matches exactly non-fuel item #" + (i + 1) + "  (" + product.getDescription() + ") - removing it from list");
                    request.getProducts().remove(i);
                    splitPaymentExcess.clear();
                    itemsUpdated = true;
                } else {
                    // Not an exact match, so check if the split payment residue matches this item's value
                    if (splitPaymentResidue.compareTo(product.getValue()) == 0) {
                        // Exact match on a non-fuel item's value, so remove all others (but not this one)
                        log.info("split payment residue matches exactly non-fuel item #" + (i + 1) + "  (" + product.getDescription() + ") - removing other non-fuel items from list");
                        EPSProduct residueProduct = product;
                        for (int j = request.getProducts().size() - 1; j >= 0; j--) {
                            product = request.getProducts().get(j);
                            if (!product.isFuel() && product != residueProduct) {
                                request.getProducts().remove(j);
                            }
                        }
                        splitPaymentExcess.clear();
                        itemsUpdated = true;
                    }
                }
            }
        }

        for (int i = request.getProducts().size() - 1; i >= 0 && splitPaymentExcess.notClear(); i--) {
            product = request.getProducts().get(i);
            if (!product.isFuel()) {
                if (splitPaymentExcess.compareTo(product.getValue()) >= 0) {
                    // the whole item fits within the excess, so remove it and reduce
                    // splitPaymentExcess by its value
                    log.info("removing non-fuel item #" + (i + 1) + "  (" + product.getDescription() + ") to reduce split payment excess");
                    splitPaymentExcess.reduce(product.getValue());
                    request.getProducts().remove(i);
                    itemsUpdated = true;
                } else {
                    // As with fuel-related lines, a shaved dry line becomes quantity 1 at its new
                    // value.
                    product.setValue(product.getValue().subtract(splitPaymentExcess.value));
                    // explicitly set the unit price equal to the new value leaving the quantity as 1
                    log.info("reducing value of non-fuel item #" + (i + 1) + "  (" + product.getDescription() + ") to clear split payment excess");
                    product.setUnitPrice(product.getValue());
                    product.setQuantity(new BigDecimal(1));
                    splitPaymentExcess.clear();

                    itemsUpdated = true;
                }
            }
        }

        if (splitPaymentExcess.notClear()) {
            log.info("unable to clear split payment excess by attributing to dry items");
        }
        return itemsUpdated;
    }

    /***********************************************************************************************
     * Tries to match the total payable value of the items contained within the transaction request
     * to the requested split payment amount. Firstly, by removing all the products which have
     * already been paid by earlier payments in the split payment sequence. Secondly, by removing
     * whole product groups whose total matches the excess. Thirdly, by reducing the value/number
     * of the items in these groups such that the total payable value is equal to the requested
     * payment value.
     ***********************************************************************************************
     */
    public void apportionSplitPayment(BigDecimal splitPaymentValue) {
        // A zero or negative value does nothing. The excess holder is not created or reset and the
        // item list is left as it is.
        if (splitPaymentValue.signum() > 0) {
            boolean itemsUpdated;
            splitPaymentExcess = new SplitPaymentExcess(splitPaymentValue);
            // The first payment of a sequence (empty history) tries dry items first; later
            // payments try fuel first. The same flag sets the priority in checkForItemGroupMatch.
            fuelFirst = paymentHistory.size() > 0;

            // Lines already paid come off before any group matching, so the group totals cover
            // only what is still payable.
            removePaidProducts();
            if (splitPaymentExcess.notClear()) {
                checkForExactItemMatch();
            }
            if (splitPaymentExcess.notClear()) {
                checkForItemGroupMatch();
            }
            if (splitPaymentExcess.notClear()) {
                if (fuelFirst) {
                    // Each apportion step either clears the excess or removes every line of its
                    // group. When lines changed, the group match is retried on the smaller list
                    // before moving to the next group.
                    itemsUpdated = apportionAgainstDispensableFuelItems();
                    if (splitPaymentExcess.notClear()) {
                        if (itemsUpdated) {
                            checkForExactItemMatch();
                            checkForItemGroupMatch();
                        }
                        if (splitPaymentExcess.notClear()) {
                            itemsUpdated = apportionAgainstFuelRelatedItems();
                            if (splitPaymentExcess.notClear()) {
                                if (itemsUpdated) {
                                    checkForExactItemMatch();
                                    checkForItemGroupMatch();
                                }
                                if (splitPaymentExcess.notClear()) {
                                    itemsUpdated = apportionAgainstDryItems();
                                    if (splitPaymentExcess.notClear() && itemsUpdated) {
                                        checkForExactItemMatch();
                                        checkForItemGroupMatch();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    itemsUpdated = apportionAgainstDryItems();
                    if (splitPaymentExcess.notClear()) {
                        if (itemsUpdated) {
                            checkForExactItemMatch();
                            checkForItemGroupMatch();
                        }
                        if (splitPaymentExcess.notClear()) {
                            itemsUpdated = apportionAgainstFuelRelatedItems();
                            if (splitPaymentExcess.notClear()) {
                                if (itemsUpdated) {
                                    checkForExactItemMatch();
                                    checkForItemGroupMatch();
                                }
                                if (splitPaymentExcess.notClear()) {
                                    itemsUpdated = apportionAgainstDispensableFuelItems();
                                    if (splitPaymentExcess.notClear() && itemsUpdated) {
                                        checkForExactItemMatch();
                                        checkForItemGroupMatch();
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Nothing is raised if the excess is not cleared; the request keeps whatever lines
            // remain.
            if (splitPaymentExcess.isClear()) {
                log.info("requested amount now matches constituent items - " + request);
            }
        }
    }
}
