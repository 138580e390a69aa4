package se.cylanex.miniapps;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;

import org.junit.rules.ExternalResource;

/**
 * Runs stubs/server/StubServer.java (the API servers on 127.0.0.1:80 and :443) as a subprocess
 * from the project's root. As a rule it starts before and stops after; start() and stop() let a
 * test take it down and bring it back, and do nothing when it already is.
 */
public class StubServerRule extends ExternalResource {
	static final File BASEDIR = new File(System.getProperty("basedir", "."));
	static final String[] HOSTS = {"api.workouts.example", "api.appcatalog.example", "m1.api-host.example"};
	private Process process;

	@Override
	protected void before() throws IOException {
		start();
	}

	@Override
	protected void after() {
		stop();
	}

	public void start() throws IOException {
		// MoreAppsFragment restarts its Volley queue right after adding the request, which
		// interrupts the dispatcher that took it; the JDK reads stubs/hosts through an interruptible
		// channel, so that dispatcher's lookup fails. Looked up here, the names are in the JVM's
		// address cache (30 s) when the app asks.
		for (String host : HOSTS) {
			InetAddress.getAllByName(host);
		}
		if (process != null) {
			return;
		}
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StubServer.java")
				.directory(BASEDIR).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (!"ready".equals(line)) {
			stop();
			throw new IOException("stub server did not start (are ports 80 and 443 free, and are we root?)");
		}
	}

	public void stop() {
		if (process != null) {
			process.destroy();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			process = null;
		}
	}
}
