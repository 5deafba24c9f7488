package com.ixsania.birdland.gimbal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SeqNumberGeneratorTest {

    @Test
    void mainPrintsTheFirstNumber() {
        assertEquals("03:00", Printed.during(() -> SeqNumberGenerator.main(new String[0])).trim());
    }

    @Test
    void numbersGoLowByteFirstAndWrapAfter65533() {
        SeqNumberGenerator seqGen = new SeqNumberGenerator(0x0102);
        assertEquals("03:01", seqGen.generateSeqNum());
        seqGen = new SeqNumberGenerator(65533);
        assertEquals("03:00", seqGen.generateSeqNum());
    }
}
