package unnamed;

/** The monitoring client of the current thread, or the default one. */
public final class MonitoringClients {
	public static final MonitoringClients instance = new MonitoringClients();
	public static final MonitoringClient defaultClient = new MonitoringClient();

	public final ThreadLocal<MonitoringClient> threadLocal = new ThreadLocal<>();
}
