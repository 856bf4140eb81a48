/*
 * Maps a connection's protocol, addresses and ports to a long owner.
 */
package app.bos404.io.vpncore;

public interface OwnerLookup {
	long owner(long protocol, String sourceIP, long sourcePort, String destinationIP, long destinationPort);
}
