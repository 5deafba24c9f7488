/*
 * Fixes SeqNumberGenerator's output format and its wrap-around, and checks that two threads
 * drawing from one instance never receive the same number.
 */
package com.ixsania.birdland.gimbal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class SeqNumberGeneratorTest {

    @Test
    void mainPrintsTheFirstNumber() {
        assertEquals("03:00", Printed.during(() -> SeqNumberGenerator.main(new String[0])).trim());
    }

    @Test
    void numbersGoLowByteFirstAndWrapAfter65533() {
        SeqNumberGenerator seqGen = new SeqNumberGenerator(0x0102);
        // Seeded with 0x0102, the next number is 0x0103, written low byte first as 03:01.
        assertEquals("03:01", seqGen.generateSeqNum());
        seqGen = new SeqNumberGenerator(65533);
        // Seeded with 65533, the next number is 3, written as 03:00.
        assertEquals("03:00", seqGen.generateSeqNum());
    }

    @Test
    void threadsSharingOneGeneratorGetDifferentNumbers() throws Exception {
        // a few rounds, as the race seldom shows before the JIT compiles the generator
        for (int round = 0; round < 3; round++) {
            SeqNumberGenerator seqGen = new SeqNumberGenerator(2);
            Set<String> numbers = ConcurrentHashMap.newKeySet();
            Runnable take = () -> {
                for (int i = 0; i < 30000; i++) {
                    numbers.add(seqGen.generateSeqNum());
                }
            };
            Thread other = new Thread(take);
            other.start();
            take.run();
            other.join();
            // Drawing starts at 3 and ends near 60002, below the wrap, so all 60000 draws must be
            // distinct and a lost update shows as a duplicate.
            assertEquals(60000, numbers.size());
        }
    }
}
