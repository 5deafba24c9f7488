/*
 * Sends one test frame on the SocketCAN interface can0 through the javacan library, then waits for
 * one frame to come back and prints it or a failure message.
 */
package com.ixsania.birdland.gimbal;

import java.io.IOException;

import tel.schich.javacan.CanChannels;
import tel.schich.javacan.CanFrame;
import tel.schich.javacan.NetworkDevice;
import tel.schich.javacan.RawCanChannel;

public class CanBusTest {

	public static void main(String[] args) {
	    try {
	    	
	        NetworkDevice device = NetworkDevice.lookup("can0");

	        // Open a raw CAN channel
	        RawCanChannel channel = CanChannels.newRawChannel(device);

	        System.out.println("Sending test message to CAN bus...");

	        // CAN id 0x7EC, flags 0 and the two data bytes shown; write puts the frame on the bus
	        // through the raw channel opened above.
	        CanFrame frame = CanFrame.create(0x7EC, (byte) 0, new byte[]{0x20, 0x33});
	        channel.write(frame);

	        System.out.println("Message sent. Waiting for response...");

	        // Read a single CAN frame
	        CanFrame receivedFrame = channel.read();
	        // read waits for a frame or throws, so the else branch runs only if read returns null.
	        if (receivedFrame != null) {
	            System.out.println("Received CAN frame: " + receivedFrame);
	        } else {
	            System.out.println("No message received.");
	        }

	        channel.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } catch ( Exception e) {
	        System.out.println("An unexpected error occurred: " + e.getMessage());
	        e.printStackTrace();
	    }
	}

}
