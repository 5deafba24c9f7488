/*
 * Runs ConsoleProgramTest's modes against RS4ControllerV2, which sends focus 1000 as 0E:10 with
 * E8:03.
 */
package com.ixsania.birdland.gimbal;

class RS4ControllerV2Test extends ConsoleProgramTest {

    @Override
    void main() {
        RS4ControllerV2.main(new String[0]);
    }

    @Override
    String focus1000() {
        return "0E:10:E8:03:";
    }
}
