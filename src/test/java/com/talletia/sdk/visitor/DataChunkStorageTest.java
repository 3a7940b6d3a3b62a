/*
 * Checks that a DataChunkStorage sized for three chunks reports completion only once indices 0, 1
 * and 2 have all arrived, and then joins the chunks in index order whatever their arrival order.
 */
package com.talletia.sdk.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataChunkStorageTest {
    @Test
    public void chunksAddedOutOfOrderGiveTheContentInIndexOrderOnceAllAreIn() {
        DataChunkStorage storage = new DataChunkStorage(3);
        storage.addChunk("c", 2);
        storage.addChunk("a", 0);
        assertFalse(storage.receivedAll());
        storage.addChunk("b", 1);
        assertTrue(storage.receivedAll());
        assertEquals("abc", storage.getContent());
    }
}
