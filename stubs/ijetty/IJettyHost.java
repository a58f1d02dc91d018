/*
 * Stand-in for i-Jetty, the Android app on the MFP that embeds Jetty and hosts
 * this web app (test source only, never in the war). Run under Robolectric,
 * its one test serve() is the program's start:
 *   mvn test -Dtest=IJettyHost -Dport=8080
 */
package ijetty;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import serverservice.ServerService;

@RunWith(RobolectricTestRunner.class)
public class IJettyHost {

	/**
	 * Starts Jetty on localhost with the web app of src/main/webapp at "/" and the
	 * Android Context in the attribute that i-Jetty gives it (port 0 takes a free port).
	 */
	public static Server start(Context context, int port) throws Exception {
		// i-Jetty targets an SDK below 24, where MODE_WORLD_READABLE is allowed
		context.getApplicationInfo().targetSdkVersion = 23;
		final Server server = new Server(new InetSocketAddress("localhost", port));
		final WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setAttribute("org.mortbay.ijetty.context", context);
		server.setHandler(webapp);
		server.start();
		return server;
	}

	@Test
	public void serve() throws Exception {
		ShadowLog.stream = System.out;
		final Context context = RuntimeEnvironment.getApplication();
		ServerService.register(context);
		final Server server = start(context, Integer.getInteger("port", 8080));
		System.out.println("i-Jetty serving on " + server.getURI());
		// the receivers run on the main looper: deliver their broadcasts until stopped
		while (true) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
