/*
 * Runs ConsoleProgramTest's modes against RS4Controller, whose focus bytes match MainTask's.
 */
package com.ixsania.birdland.gimbal;

class RS4ControllerTest extends ConsoleProgramTest {

    @Override
    void main() {
        RS4Controller.main(new String[0]);
    }

    @Override
    String focus1000() {
        return "0E:12:01:00:02:E8:03:";
    }
}
