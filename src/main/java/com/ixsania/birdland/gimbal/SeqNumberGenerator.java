package com.ixsania.birdland.gimbal;

public class SeqNumberGenerator {
    private int seqInitData;

    // Constructor to set the initial sequence number
    public SeqNumberGenerator(int initialValue) {
        this.seqInitData = initialValue;
    }

    // Generate the next sequence number as a little-endian "lo:hi" hex string
    public synchronized String generateSeqNum() {
        // Starting from 2, the values run 3, 4, … up to 65533, then wrap back to 3.
        if (seqInitData >= 65533) {
            seqInitData = 2;
        }
        seqInitData += 1;
        
        // Format the sequence number in hexadecimal with leading zeros
        String seqStr = String.format("%04x", seqInitData);
        // Puts the low byte first, so 0x0103 is returned as "03:01". %04x always gives 4 digits
        // for values up to 65535.
        return seqStr.substring(2) + ":" + seqStr.substring(0, 2);
    }

    // Main method for testing
    public static void main(String[] args) {
        SeqNumberGenerator seqGen = new SeqNumberGenerator(2); // Start with initial value 2
        System.out.println(seqGen.generateSeqNum());
    }
}
