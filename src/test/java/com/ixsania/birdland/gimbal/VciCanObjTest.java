/*
 * Checks that a VciCanObj made with no arguments copies shorter data and reserved arrays into
 * zero-padded buffers of eight and three bytes.
 */
package com.ixsania.birdland.gimbal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class VciCanObjTest {

    @Test
    void aFrameMadeEmptyTakesDataAndReservedBytes() {
        VciCanObj frame = new VciCanObj();
        frame.setData(new byte[] {1, 2, 3});
        frame.setReserved(new byte[] {4});
        assertArrayEquals(new byte[] {1, 2, 3, 0, 0, 0, 0, 0}, frame.getData());
        assertArrayEquals(new byte[] {4, 0, 0}, frame.getReserved());
    }
}
