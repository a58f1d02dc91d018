package jp.co.velralio.advop.servlet;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ImportExportTest extends HostTestBase {

	private static final String QUERY = "?username=U&password=W";

	@Test
	public void importedFileIsExported() throws Exception {
		final String lines = "first line\nsecond line\n";
		assertEquals("Succeed\n", request("POST", "/import" + QUERY, lines.getBytes(StandardCharsets.UTF_8)));

		assertEquals(lines, request("GET", "/export" + QUERY, null));
		final String fileName = broadcasts("EXPORT_RETURN").get(0).getStringExtra("file_name");
		assertEquals("file_name=" + fileName, this.connection.getHeaderField("Pragma"));
	}

	@Test
	public void exportBeforeImportFails() throws Exception {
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
}
