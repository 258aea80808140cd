package com.obmetra.common;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Level;

/** Network interface helper routines */
public class NicUtils {
	
	/** the first of the device's IPs, null if it has none */
	public static InetAddress getFirstInetAddress(NetworkInterface nic) {
		// Only the first listed address is considered.
		InetAddress output = null;
		
		Enumeration<InetAddress> e = nic.getInetAddresses();
		if (e.hasMoreElements())
			output = e.nextElement();
		
		return output;
	}
	
	/** gets a list of the network interfaces that are NOT local - returns an empty list if the network is not detected */
	public static ArrayList<NetworkInterface> getNonLocalNicList() {
		ArrayList<NetworkInterface> output = new ArrayList<NetworkInterface>();
		
		Enumeration<NetworkInterface> e = null;
		try {
			// On SocketException, e stays null and an empty list is returned.
			e = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException ex) {
			LogUtils.getLogger().log(Level.SEVERE, "could not get network interfaces", ex);
		}
		
		while (e!=null && e.hasMoreElements()) {
			NetworkInterface nic = e.nextElement();
			
			InetAddress inet = getFirstInetAddress(nic);
			// Interfaces with no address are skipped, and one whose first address is loopback is
			// dropped even if it has others.
			if (inet!=null && !inet.isLoopbackAddress()) {
				output.add(nic);
			}
		}
		
		return output;
	}
	
	/** dump the info for a NIC */
	public static void dumpNic(NetworkInterface nic) {
		System.out.println("nic: " + nic.getName());
		System.out.println("\tDisplayName: " + nic.getDisplayName());
		
		// Prints every address, not just the first.
		Enumeration<InetAddress> eInet = nic.getInetAddresses();
		while (eInet.hasMoreElements()) {
			InetAddress ip = eInet.nextElement();
			System.out.println("\tinet ip: " + ip.getHostAddress());
		}

		System.out.println("");
	}
}
