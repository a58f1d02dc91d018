/*
 * Drives firmware uploads through the host from HostTestBase and checks what ServerService
 * receives: the uploaded bytes are written into UPDATE_DIR and named in the REMOTE_FIRM_UPDATE
 * broadcast. Uploading identical bytes a second time is expected to fail with -603 and an unlock
 * broadcast.
 */
package jp.co.velralio.advop.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class FirmUpdateTest extends HostTestBase {

	private static final File UPDATE_DIR = new File("/cache/recovery/tmp/");

	@Test
	public void firmwareIsUpdated() throws Exception {
		// The nanoTime suffix makes the content unique for each run.
		final byte[] firmware = ("firmware " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
		assertEquals("Succeed\n", request("POST", "/firmupdate?username=U&password=W", firmware));
		final String path = broadcasts("REMOTE_FIRM_UPDATE").get(0).getStringExtra("file_path");
		assertEquals(UPDATE_DIR, new File(path).getParentFile());
		assertArrayEquals(firmware, Files.readAllBytes(new File(path).toPath()));

		// ServerService answers the result query from its stored updateResult, which is 1 after
		// the update just applied.
		assertEquals("Succeed\n", request("POST", "/firmupdate/result", null));
	}

	@Test
	public void sameFirmwareAgainIsRefused() throws Exception {
		final byte[] firmware = ("firmware " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
		assertEquals("Succeed\n", request("POST", "/firmupdate", firmware));
		// the MFP restarts after an update
		PostServlet.apliOfflineState = 0;

		// ServerService finds these bytes equal to the firmware it applied last and replies with
		// result 0 and -603. The test expects that code in the body and in the unlock broadcast,
		// with no update directory left behind.
		assertEquals("Failed error:-603\n", request("POST", "/firmupdate", firmware));
		assertFalse(UPDATE_DIR.exists());
		assertEquals(-603, broadcasts("REMOTE_FIRM_UPDATE_UNLOCK").get(0).getIntExtra("error_code", 0));
	}
}
