/*
 * Exercises /import and /export against ServerService, which keeps the bytes imported last and
 * writes them to a new temporary file on export. The tests cover a round trip, an export before
 * any import, an empty upload answered with -699 plus an unlock, and a repeated import refused
 * with -604 after one lock broadcast. The last test has a lock reply arrive before the servlet
 * logs its wait.
 */
package jp.co.velralio.advop.servlet;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ImportExportTest extends HostTestBase {

	private static final String QUERY = "?username=U&password=W";

	@Test
	public void importedFileIsExported() throws Exception {
		final String lines = "first line\nsecond line\n";
		assertEquals("Succeed\n", request("POST", "/import" + QUERY, lines.getBytes(StandardCharsets.UTF_8)));

		assertEquals(lines, request("GET", "/export" + QUERY, null));
		final String fileName = broadcasts("EXPORT_RETURN").get(0).getStringExtra("file_name");
		// ServerService names the export file with createTempFile, so the test reads the name from
		// the EXPORT_RETURN broadcast instead of predicting it.
		assertEquals("file_name=" + fileName, this.connection.getHeaderField("Pragma"));
	}

	@Test
	public void exportBeforeImportFails() throws Exception {
		// A new ServerService holds no data yet, so it replies to EXPORT with result 0.
		assertEquals("Failed\n", request("GET", "/export" + QUERY, null));
	}

	@Test
	public void emptyImportFailsAndUnlocks() throws Exception {
		assertEquals("Failed error:-699\n", request("POST", "/import" + QUERY, new byte[0]));
		assertEquals(-699, broadcasts("REMOTE_FIRM_UPDATE_UNLOCK").get(0).getIntExtra("error_code", 0));
	}

	@Test
	public void secondImportAfterSuccessIsRefusedWithoutLock() throws Exception {
		final byte[] file = "data\n".getBytes(StandardCharsets.UTF_8);
		assertEquals("Succeed\n", request("POST", "/import" + QUERY, file));
		assertEquals("Failed error:-604\n", request("POST", "/import" + QUERY, file));
		assertEquals(1, broadcasts("REMOTE_FIRM_UPDATE_LOCK").size());
	}

	@Test
	public void lockReplyBeforeTheWaitIsKept() throws Exception {
		// the servlet's thread logs its wait only once the lock's reply has been received
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(String line) {
				// Holds the logging thread for up to 400 × 5 ms, about 2 s, until apliOfflineState
				// is 1. This forces the lock's reply to be handled before the wait line is
				// printed.
				for (int i = 0; line.endsWith("wait for response...") && PostServlet.apliOfflineState != 1 && i < 400; i++) {
					LockSupport.parkNanos(5_000_000);
				}
				super.println(line);
			}
		};
		try {
			assertEquals("Succeed\n", request("POST", "/import" + QUERY, "data\n".getBytes(StandardCharsets.UTF_8)));
		} finally {
			// Cleared in finally so that the delaying stream never affects later tests, even when
			// the assertion fails.
			ShadowLog.stream = null;
		}
	}
}
