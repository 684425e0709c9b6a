/*
 * Reassembles a shot from numbered radio packets and decodes it into sample lists. appendPacket
 * holds packets by number and, in order from packet 0, appends each payload after its 6-byte
 * header to one byte list. It then runs the processData state machine, which waits until enough
 * bytes exist to decode each section in turn: end marker, two pre-flight blocks, optional RSSI
 * byte, tail length, flight data, tail and magnetometer data. setEnd fixes the flight data bounds
 * from the end marker, and the dump methods later copy the decoded lists, scaled, into caller
 * arrays.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.model.SensorDataTransformer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class NRFShotData {
	
	/**
	 * Byte offsets in the reassembled stream: 4 bytes of end marker, 768 bytes of 2-channel
	 * pre-flight data, then 384 bytes of 3-channel pre-flight data, so the fixed part ends at
	 * 1156.
	 */
	private static final int FP_START = 4;
	private static final int FP_2CH_END = 4+768;
	private static final int FP_END = 4+768+384; 

	private final SensorDataTransformer magDataTransformer;
	
	/**
	 * dataStart becomes begin, the value the end marker is measured against; hasRssi tells whether
	 * one RSSI byte follows the pre-flight data. Only states that store samples get a list, so
	 * bufs.get returns null for the others.
	 */
	public NRFShotData(int dataStart, boolean hasRssi, SensorDataTransformer mdt) {
		begin = dataStart;
		magDataTransformer = mdt;
		bufs.put(DataType.FP_2CH, new ArrayList<>());
		bufs.put(DataType.FP_3CH, new ArrayList<>());
		bufs.put(DataType.FLIGHT, new ArrayList<>());
		bufs.put(DataType.TAIL_FP, new ArrayList<>());
		bufs.put(DataType.TAIL, new ArrayList<>());
		bufs.put(DataType.MAG_DATA, new ArrayList<>());
		rssiExpected = hasRssi;
	}
	private final boolean rssiExpected;
	
	private HashMap<DataType, List<Float>> bufs = new HashMap<>();
	
	private int end = -1;
	private int begin = -1;
	private int magb = -1;
	private int magLen = -1;
	private int magDataStart, magDataEnd;
	
	/**
	 * Decoding state, starting at the end marker; curPkt is the next packet number to be appended.
	 */
	private DataType curType = DataType.SHOT_END;
	private int curPkt = 0;
	/**
	 * Packets waiting for their turn, keyed by packet number; a repeated number replaces the
	 * stored bytes.
	 */
	private HashMap<Integer, byte[]> pkts = new HashMap<>();
	
	private boolean complete = false;
	/**
	 * Payload bytes of all packets appended so far, in packet order; every offset in processData
	 * indexes this list.
	 */
	private ArrayList<Byte> lis = new ArrayList<>();
	
	/**
	 * Decodes each 2-byte group as an unsigned little-endian value, e.g. bytes FF FF give 65535.
	 */
	private void accData2(List<Float> list, List<Byte> dp) {
		ByteBuffer bb = toBytBuf(dp);
		for(int i = 0; i < dp.size(); i += 2) {
			list.add((float) getUshort(bb.getShort()));
		}
	}
	
	/**
	 * Decodes each 4-byte group as an unsigned then a signed short, so 768 bytes give 384 values.
	 */
	private void accData4(List<Float> list, List<Byte> dp) {
		ByteBuffer bb = toBytBuf(dp);
		for(int i = 0; i < dp.size(); i += 4) {
			list.add((float) getUshort(bb.getShort()));
			list.add((float) bb.getShort());
		}
	}
	
	/**
	 * Decodes each 6-byte group as three signed shorts, so 384 bytes give 192 values.
	 */
	private void accData6(List<Float> list, List<Byte> dp) {
		ByteBuffer bb = toBytBuf(dp);
		for(int i = 0; i < dp.size(); i += 6) {
			list.add((float)bb.getShort());
			list.add((float)bb.getShort());
			list.add((float)bb.getShort());
		}
	}
	
	private int fdataStart = -1, fdataEnd = -1;
	
	/**
	 * Loops until a state lacks bytes: continue restarts the loop in the next state, so one packet
	 * can finish several sections, while break with retry false leaves the state as it is for the
	 * next call.
	 */
	private void processData() {
		boolean retry = true;
		while(retry) {
			List<Float> list = bufs.get(curType);
				switch(curType) {
					case SHOT_END:
						if (lis.size() >= 4) {
							setEnd(toBytBuf(lis.subList(0, 4)).getInt());
							curType = DataType.FP_2CH;
							continue;
						} else {
							retry = false;
							break;
						}
					case FP_2CH:
						if (lis.size() >= FP_2CH_END) {
							int fp2start = FP_START, fp2end = FP_2CH_END;
							accData4(list, lis.subList(fp2start, fp2end));
							curType = DataType.FP_3CH;
							continue;
						} else { 
							retry = false;
							break;
						}
					case FP_3CH:
						if (lis.size() >= FP_END) {
							int fp3start = FP_2CH_END, fp3end = FP_END;
							accData6(list, lis.subList(fp3start, fp3end));
							curType = rssiExpected ? DataType.RSSI : DataType.TAIL_LEN;
							continue;
						} else {
						retry = false; break; }
					case RSSI:
						if (lis.size() >= FP_END+1) {
							// Byte.intValue is signed, so a byte above 127 gives a negative RSSI.
							rssi = lis.get(FP_END).intValue();
							curType = DataType.TAIL_LEN;
							continue;
						} else {
							retry = false; break;
						}
					case TAIL_LEN:
						// Adding the 2-byte tail length just before fdataStart to fdataStart gives
						// the start of the magnetometer section; if that start falls inside the
						// flight data, decoding stops here and later calls repeat the same check.
						if (lis.size() >= fdataStart) {
							int tailDataStart = fdataStart + toBytBuf(lis.subList(fdataStart-2, fdataStart)).getShort();
							if (tailDataStart < fdataEnd) {
								retry = false;
								break;
							}
							magDataStart = tailDataStart;
							curType = DataType.FLIGHT;
							continue;
						} else { 
							retry = false;
							break;
						}
					case FLIGHT:
						// flight data
						if (lis.size() >= fdataEnd) {
							int flightStart = fdataStart, flightEnd = fdataEnd;
							accData2(list, lis.subList(flightStart, flightEnd));
							curType = DataType.TAIL_FP;
							continue;
						} else {
							retry = false;
							break;
						}
					case TAIL_FP:
						// first part of the tail, at most 256 bytes
						int tailEnd = Math.min(fdataEnd + 256, magDataStart);
						if (lis.size() >= tailEnd) {
							// Example: with fdataEnd 1358 and magDataStart 1700, this state reads
							// 1358..1614 as pairs and TAIL reads the last 86 bytes as 43 unsigned
							// values; with magDataStart at or before 1614 the tail ends here and
							// TAIL is skipped.
							int tailStartFp = fdataEnd, tailEndFp = Math.min(tailStartFp + 256, magDataStart);
							accData4(list, lis.subList(tailStartFp, tailEndFp));
							if (fdataEnd+256 >= magDataStart)
								curType = DataType.MAG_LEN;
							else
								curType = DataType.TAIL;
							continue;
						} else {
							retry = false;
							break;
						}
					case TAIL:
						if (lis.size() >= magDataStart) {
							int tailStartFp = fdataEnd + 256, tailEndFp = magDataStart;
							accData2(list, lis.subList(tailStartFp, tailEndFp));
							curType = DataType.MAG_LEN;
							continue;
						} else {
							retry = false;
							break;
						}
					case MAG_LEN:
						// mag data length
						if (lis.size() >= magDataStart + 2) {
							magLen = getUshort(toBytBuf(lis.subList(magDataStart, magDataStart + 2)).getShort());
							if (magLen > 0) {
								// The section is 2 length bytes, a 4-byte value kept as magb, then
								// magLen sample bytes; a zero length finishes the shot with no
								// magnetometer data.
								magDataEnd = magDataStart + 2 + 4 + magLen;
								curType = DataType.MAG_DATA;
								continue;
							} else {
								complete = true;
								retry = false;
								break;
							}
						} else { retry = false; break; }
					case MAG_DATA:
						// mag data
						if (lis.size() >= magDataEnd) {
							ByteBuffer bb = toBytBuf(lis.subList(magDataStart+2, magDataEnd));
							magb = bb.getInt();
							// magLen / 2 shorts are read, each passed through the transformer;
							// getMagLen later treats every three of them as one x, y, z reading.
							for(int i = 0; i < magLen / 2; i++) {
								list.add(magDataTransformer.transform(bb.getShort()));
							}
							complete = true;
							retry = false;
							break;
						} else {
							retry = false;
							break;
						}
					default:
						break;
				}
		}
	}
	
	/**
	 * Example: begin 1000 and end 1500 give 100 readings; without RSSI the flight data spans
	 * 1158..1358. An end before begin gives zero readings and an empty flight section.
	 */
	private void setEnd(int end) {
		this.end = end;
		int nreadings = Math.max(0, (end - begin) / 5);
		// flight data follows the pre-flight data, the optional RSSI byte and the 2-byte tail length
		int dataStart = rssiExpected ? FP_END + 3 : FP_END + 2;
		fdataStart = dataStart;
		fdataEnd = fdataStart + 2 * nreadings;
	}
	
	private int rssi = 0;
	
	/**
	 * Marking position 0 and resetting after filling rewinds the buffer, so reads start at the
	 * first byte, in little-endian order.
	 */
	private ByteBuffer toBytBuf(List<Byte> list) {
		ByteBuffer bb = ByteBuffer.allocate(list.size()).order(ByteOrder.LITTLE_ENDIAN);
		bb.mark();
		for(Byte _b : list) {
			byte b = _b;
			bb.put(b);
		}
		bb.reset();
		return bb;
	}
	
	public void appendPacket(byte[] bs) {
		ByteBuffer bb = ByteBuffer.wrap(bs).order(ByteOrder.LITTLE_ENDIAN);
		// moffs is read only to step past it; the packet number is unsigned and must count up from
		// 0, because decoding waits for curPkt.
		int moffs = bb.getInt();
		int npktval = getUshort(bb.getShort());
		pkts.put(npktval, bs);
		while (pkts.containsKey(curPkt)) {
			bs = pkts.get(curPkt);
			
			for (int i = 6; i < bs.length; i++) {
				lis.add(bs[i]);
			}
			
			processData();
			
			curPkt++;
		}
	}
	
	/**
	 * Flight, first tail and second tail values are written in that order, scaled by 0.00048828125
	 * (1/2048), then zeros fill up to index 301; flightBuf must hold every decoded value. If no
	 * magnetometer length was read, magLen stays -1 and getMagLen gives 0, so the loop is skipped.
	 */
	public void dumpFlightData(float[] flightBuf, float[] magBuf, float[] magBufRaw, MagCal mcal) {
		int flightReadings = (end - begin) / 5;
		Iterator<Float> itr = bufs.get(DataType.FLIGHT).iterator();
		int idx = 0;
		
		while(itr.hasNext()) {
			flightBuf[idx++] = itr.next() * 0.00048828125f;
		}
		itr = bufs.get(DataType.TAIL_FP).iterator();
		while(itr.hasNext()) {
			flightBuf[idx++] = itr.next() * 0.00048828125f;
		}
		itr = bufs.get(DataType.TAIL).iterator();
		while(itr.hasNext()) {
			flightBuf[idx++] = itr.next() * 0.00048828125f;
		}
		while(idx < 301) {
			flightBuf[idx++] = 0.f;
		}
		
		for(int i = 0; i < getMagLen(); i++) {
			float x = bufs.get(DataType.MAG_DATA).get(i*3);
			float y = bufs.get(DataType.MAG_DATA).get(i*3+1);
			float z = bufs.get(DataType.MAG_DATA).get(i*3+2);
			magBufRaw[i*3] = x;
			magBufRaw[i*3+1] = y;
			magBufRaw[i*3+2] = z;
			// Each reading is stored twice at the same index: raw in magBufRaw and after
			// mcal.apply in magBuf.
			float[] vec = mcal.apply(x, y, z);
			magBuf[i*3] = vec[0];
			magBuf[i*3+1] = vec[1];
			magBuf[i*3+2] = vec[2];
		}
	}
	
	/**
	 * Writes the 384 2-channel values and then the 192 3-channel values, scaled by 1/2048, so
	 * accBuf needs 576 entries once both sections are decoded.
	 */
	public void dumpPreFlightData(float[] accBuf) {
		Iterator<Float> itr = bufs.get(DataType.FP_2CH).iterator();
		int idx = 0;
		while(itr.hasNext()) {
			accBuf[idx++] = itr.next() * 0.00048828125f;
		}
		itr = bufs.get(DataType.FP_3CH).iterator();
		while(itr.hasNext()) {
			accBuf[idx++] = itr.next() * 0.00048828125f;
		}
	}
	
	public int getCurPkt() {
		return curPkt;
	}



	public DataType getCurType() {
		return curType;
	}
	
	public int getEnd() {
		return end;
	}
	
	/**
	 * Number of x, y, z readings: magLen bytes hold magLen / 2 shorts and three shorts form one
	 * reading, e.g. 60 bytes give 10.
	 */
	public int getMagLen() {
		return magLen / 6;
	}
	
	public int getMagb() {
		return magb;
	}
	
	public int getRssi() { return rssi; }
	
	/**
	 * Maps a signed short to 0..65535, e.g. -2 becomes 65534.
	 */
	public int getUshort(short v) {
		int a = v;
		if (v < 0) {
			a = v + 65536; 
		}
		return a;
	}
	
	public boolean isComplete() {
		return complete;
	}
}
