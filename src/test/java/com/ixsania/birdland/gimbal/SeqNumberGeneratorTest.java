package com.ixsania.birdland.gimbal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SeqNumberGeneratorTest {

    @Test
    void mainPrintsTheFirstNumber() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            SeqNumberGenerator.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("03:00", printed.toString().trim());
    }

    @Test
    void numbersGoLowByteFirstAndWrapAfter65533() {
        SeqNumberGenerator seqGen = new SeqNumberGenerator(0x0102);
        assertEquals("03:01", seqGen.generateSeqNum());
        seqGen = new SeqNumberGenerator(65533);
        assertEquals("03:00", seqGen.generateSeqNum());
    }
}
