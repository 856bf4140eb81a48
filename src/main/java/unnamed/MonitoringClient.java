package unnamed;

/** A client that receives monitoring of registered keysets. */
public class MonitoringClient {
}
