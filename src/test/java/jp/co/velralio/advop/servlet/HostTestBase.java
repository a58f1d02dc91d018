/*
 * Gives each Robolectric test a running web app and a new ServerService: startHost resets the
 * offline state, registers the receiver and starts Jetty on a free port, and stopHost stops both.
 * request sends HTTP from a worker thread while the test thread pumps the main looper, where
 * ServerService's broadcasts are delivered. broadcasts then filters what the application has
 * recorded as sent.
 */
package jp.co.velralio.advop.servlet;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ijetty.IJettyHost;
import serverservice.ServerService;

/**
 * Starts i-Jetty's stand-in on a free port with the server service, the MFP freshly started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {

	protected static final String ACTION = "jp.co.velralio.advop.serverservice.";

	protected Application application;
	protected HttpURLConnection connection;
	private Server server;
	/**
	 * A single worker thread runs requests one at a time, off the test thread.
	 */
	private final ExecutorService client = Executors.newSingleThreadExecutor();

	@Before
	public void startHost() throws Exception {
		// This static field is shared between tests, so it is reset to 0 here to keep a value left
		// by an earlier test from carrying over.
		PostServlet.apliOfflineState = 0;
		this.application = RuntimeEnvironment.getApplication();
		ServerService.register(this.application);
		// Port 0 lets the system pick a free port, and server.getURI() later gives the address
		// actually bound.
		this.server = IJettyHost.start(this.application, 0);
	}

	@After
	public void stopHost() throws Exception {
		this.server.stop();
		this.client.shutdown();
	}

	/**
	 * Sends a request from another thread while the main looper delivers the broadcasts.
	 *
	 * @return the response body
	 */
	protected String request(String method, String path, byte[] body) throws Exception {
		this.connection = (HttpURLConnection) this.server.getURI().resolve(path).toURL().openConnection();
		final Future<String> response = this.client.submit(() -> {
			this.connection.setRequestMethod(method);
			if (body != null) {
				this.connection.setDoOutput(true);
				this.connection.getOutputStream().write(body);
			}
			try (InputStream in = this.connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		});
		// Each idle() call runs queued main-looper work, including ServerService.onReceive and the
		// reply it sends. The 5 ms sleep avoids a busy spin until the response completes.
		while (!response.isDone()) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(5);
		}
		return response.get();
	}

	/**
	 * @return the broadcasts sent with the action ACTION + name
	 */
	protected List<Intent> broadcasts(String name) {
		// Matches keep the order in which they were sent, so get(0) is the first one. An action
		// that was never broadcast gives an empty list.
		return shadowOf(this.application).getBroadcastIntents().stream()
				.filter(intent -> (ACTION + name).equals(intent.getAction()))
				.collect(Collectors.toList());
	}
}
