package com.ixsania.birdland.gimbal;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** What System.out gets while a piece of code runs, from any thread. */
class Printed {

    static String during(Runnable code) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            code.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }
}
