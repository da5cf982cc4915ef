package de.bratano.tcplugins.usbstick.exfat;

/** SKELETON. */
public class ExFATUpCaseTable {
	public void init(ExFATFileAllocationTable.SimpleStream stream) { throw new UnsupportedOperationException(); }
	public String exfatUpCase(String name) { throw new UnsupportedOperationException(); }
}
