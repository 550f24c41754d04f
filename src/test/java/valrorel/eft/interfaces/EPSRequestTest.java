/*
 * Tests the request's miscellaneous data: a keyed read must return a single value while leaving
 * the full text as set, and a copy's added data and tender allocations must not reach the original
 * request.
 */
package valrorel.eft.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

/** The request's miscellaneous data and its copies. */
public class EPSRequestTest {

    @Test
    public void aKeyedReadLeavesTheMiscellaneousTextAsSent() {
        final EPSRequest request = new EPSRequest();
        // Pairs are KEY=VALUE separated by |.
        request.setMiscellaneousData("VRN=AB12CDE|MILEAGE=12345");
        assertEquals("AB12CDE", request.getMiscellaneousData("VRN"));
        // Reading by key must not rewrite the stored text, for example by reordering or re-joining
        // the pairs.
        assertEquals("VRN=AB12CDE|MILEAGE=12345", request.getMiscellaneousData());
    }

    @Test
    public void changesToACopyLeaveTheOriginalAlone() {
        final EPSRequest request = new EPSRequest();
        request.setMiscellaneousData("VRN=AB12CDE");
        // Reads a key before copying so any parsed form already exists when copy() runs.
        assertEquals("AB12CDE", request.getMiscellaneousData("VRN"));
        final EPSRequest copy = request.copy();
        copy.putMiscellaneousData("MILEAGE", "12345");
        copy.addTenderAllocation(new EPSTender("FSA", new BigDecimal("3.45")));
        // Both the added key and the added tender must stay on the copy; a copy sharing its map or
        // list with the original would fail here.
        assertNull(request.getMiscellaneousData("MILEAGE"));
        assertEquals(0, request.getTenderAllocation().size());
    }
}
