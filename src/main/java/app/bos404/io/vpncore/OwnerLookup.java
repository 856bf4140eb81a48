package app.bos404.io.vpncore;

public interface OwnerLookup {
	long owner(long uid, String protocol, long sourcePort, String destAddress, long destPort);
}
