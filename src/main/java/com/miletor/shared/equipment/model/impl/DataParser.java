/*
 * Reassembles numbered packets in index order and passes their payload bytes one at a time to the
 * subclass's parse, which appends decoded SensorPackets to buf. Packets that arrive early wait in
 * pkts until every lower index, starting at 0, has been parsed, and complete latches once parse
 * reports an end.
 */
package com.miletor.shared.equipment.model.impl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import recognition.SensorTracker;

public abstract class DataParser {
    protected List<SensorTracker.SensorPacket> buf = new ArrayList<>();
    private final HashMap<Integer, byte[]> pkts = new HashMap<>();
    private int curPkt = 0;
    protected boolean complete = false;

    protected abstract boolean parse(byte b, int bbLeft, List<SensorTracker.SensorPacket> buf);

    public void appendPacket(byte[] pkt) {
        // A header of a skipped 4-byte field and a little-endian unsigned 16-bit index comes
        // first, with payload from byte 6; a packet shorter than 6 bytes throws.
        ByteBuffer bb = ByteBuffer.wrap(pkt).order(ByteOrder.LITTLE_ENDIAN);
        bb.getInt();
        int packetIdx = Decoder.toUshort(bb.getShort());
        // An index below curPkt is stored but never parsed.
        pkts.put(packetIdx, pkt);
        while (pkts.containsKey(curPkt)) {
            byte[] curPkt = pkts.get(this.curPkt);
            for(int i = 6; i < curPkt.length; ++i) {
                // The second argument counts the bytes after this one, for example 0 for the last
                // byte; true skips the rest of this packet.
                if(this.parse(curPkt[i], curPkt.length - 1 - i, buf)) {
                    complete = true;
                    break;
                }
            }
            this.curPkt++;
        }
    }

    public List<SensorTracker.SensorPacket> getData() {
        return buf;
    }

    public boolean isComplete() {
        return complete;
    }
}
