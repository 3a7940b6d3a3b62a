/*
 * Gathers string chunks into indexed slots, then joins them in slot order once every slot count
 * has arrived.
 */
package com.talletia.sdk.visitor;

public class DataChunkStorage {

    private int receivedCount = 0;
    private final String[] chunks;

    public DataChunkStorage(int expectedCount) {
        chunks = new String[expectedCount];
    }

    public void addChunk(String chunkValue, int index) {
        chunks[index] = chunkValue;
        // Counts calls, not distinct slots, so a repeated index overwrites its chunk yet still
        // raises the count.
        receivedCount++;
    }

    public String getContent() {
        StringBuilder content = new StringBuilder();
        for (String chunk : chunks) content.append(chunk);
        return content.toString();
    }

    public boolean receivedAll() {
        return receivedCount == chunks.length;
    }
}
