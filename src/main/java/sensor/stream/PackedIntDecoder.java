/*
 * Decodes a bit stream of compressed integers into absolute values, reading bits in BitSet's
 * little-endian order. decode walks the bits in groups of up to eight values, and each group opens
 * with a 4-bit Rice parameter. The first value of the whole stream is a 17-bit signed field and
 * every later value is a Rice-coded zigzag delta, which prefixSums then accumulates. bytesToList
 * is a separate path that just widens each signed byte.
 */
package sensor.stream;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class PackedIntDecoder {
    private final int headerBits = 17;
    private final int groupSize = 8;
    private final int prefixBits = 4;

    public PackedIntDecoder(){
    }


    // Turns the decoded deltas back into absolute values.
    private List prefixSums(List<Integer> numbers){
        List<Integer> result = new ArrayList<>();
        for(int i = 0; i < numbers.size();i++){
            if(i == 0){
                result.add(numbers.get(0));
            } else {
                result.add(result.get(i-1) + numbers.get(i));
            }
        }

        return result;
    }

    /**
     * Maps 0, 1, 2, 3, 4 to 0, -1, 1, -2, 2: an even n gives n/2 and an odd n gives -(n+1)/2.
     */
    private int zigzagDecode(int number){
        if (number % 2 == 0) {
            return number/2;
        }
        return -((number + 1)/2);
    }

    // Each group starts with a 4-bit Rice parameter; the very first value is stored as a
    // fixed-width field, the rest as Rice-coded zigzag deltas.
    public List decode(byte[] data){
        List values = new ArrayList<>();


        BitSet bits = BitSet.valueOf(data);

        int index = 0;
        boolean firstGroup = false;
        // bits.length() is one past the highest set bit, so trailing zero padding ends decoding,
        // and the last group may hold fewer than eight values.
        while(index < bits.length()){
            int k = readBits(bits, index, prefixBits);
            index+=prefixBits;
            int count = 0;
            while(index < bits.length() && count < this.groupSize){
                if(!firstGroup){
                    values.add( readFixed(bits, index, headerBits));
                    index+=headerBits;
                    count++;
                    firstGroup = true;
                    continue;
                }
                int q = countZeros(bits, index);
                index += q+1;
                int r = readBits(bits, index, k);
                index += k;
                // With k=2, q=3 zeros and r=1, the code is 4*3+1=13, which zigzag-decodes to -7.
                values.add(  zigzagDecode(((1 << k) * q) + r));
                count++;
            }
            
        }
        
        return prefixSums(values);
    }

    public List bytesToList(byte[] bytes){
        List data = new ArrayList<>();
        for(byte b : bytes){
            data.add((int)b);
        }

        return data;
    }

    private int readBits(BitSet bits, int start, int n){
        int res = 0;
        for(int j = 0; j < n; j++){
            if(bits.get(start+j)){
                res |= (1 << j);
            }
        }
        return res;
    }

    // Reads an n-bit value and sign-extends it to 32 bits by repeating the top bit.
    private int readFixed(BitSet bits, int start, int n){
        int res = 0;

        for(int j = 0; j < 32; j++){
            if(bits.get(Math.min(start+j, start+n-1))){
                res |= (1 << j);
            }
        }

        return res;
    }

    /**
     * Counts the zero bits of the unary quotient up to its terminating one bit, which the caller
     * skips with q+1.
     */
    private int countZeros(BitSet bits, int start){
        int q = 0;
        while(!bits.get(start+q)){
            q++;
        }
        return q;
    }

    
}
