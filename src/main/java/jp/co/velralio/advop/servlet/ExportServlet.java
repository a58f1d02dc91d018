/*
 * Serves an export over GET. It broadcasts the export intent, waits up to 60 seconds for the
 * reply, then streams the file named in the reply as the response body and deletes it. The reply
 * handler runs on the receiver thread and hands over the result and the file through two fields,
 * both guarded by this servlet's monitor. doGet resets both fields first, so values left by an
 * earlier request are not reused.
 */
package jp.co.velralio.advop.servlet;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExportServlet extends BaseServlet {

	private static final long serialVersionUID = 1L;
	private Result exportResult;

	private File exportFile;

		protected synchronized void doGet(
				final HttpServletRequest request,
				final HttpServletResponse response) throws ServletException,
				IOException {

				 Log.i(LOG_TAG, "Received export request");
				this.exportResult = Result.UNDEFINED;
				this.exportFile = null;

				response.setContentType("text/plain");
				response.setStatus(HttpServletResponse.SC_OK);

				final int wait_sec = 60;
				final Intent intent = createIntent(request);
				this.sendBroadcast(intent);

				Log.i(LOG_TAG, "Received waitForResult start ");
				this.waitForResult(wait_sec);
				Log.i(LOG_TAG, "Received waitForResult end");

				if (this.exportResult == Result.UNDEFINED) {
					//Not received result.
					response.getWriter().println(Result.NG.message);
				} else if (this.exportResult == Result.NG) {
					response.getWriter().println(exportResult.message);
				} else if( this.exportFile == null){
					response.getWriter().println(Result.NG.message);
				} else {
					response.setHeader("Pragma", "file_name=" + this.exportFile.getName());
					transferExportFile(response);
					this.exportFile.delete();
				}
		}

	private void transferExportFile(final HttpServletResponse response)
			throws IOException {
		if (this.exportFile != null) {
			FileChannel input = null;
			try {
				input = new FileInputStream(this.exportFile).getChannel();
				WritableByteChannel output = Channels.newChannel(response.getOutputStream());
				// transferTo copies the whole file, from offset 0 to its size, into the response
				// stream.
				input.transferTo(0, input.size(), output);
			} finally {
				if (input != null) {
					input.close();
				}
			}
		}
	}

		@Override
		 protected synchronized void onResultReceived(Result result, Intent intent) {
		this.exportResult = result;
		final String fileName = intent.getStringExtra("file_name");
		final String packageName = intent.getStringExtra("package_name");
		// file_name may be absolute or relative to the reply's package files directory. Either way
		// the file is accepted only if its canonical path lies inside that directory; a name like
		// ../x resolves outside and is dropped. The appended separator also rejects a sibling
		// directory whose name merely starts with the same prefix.
		if(!TextUtils.isEmpty(fileName)){
			try {
				final File dir = getFilesDirOf(packageName);
				final File file = fileName.startsWith("/") ? new File(fileName) : new File(dir, fileName);
				// 応答元パッケージのファイル領域内のファイルに限る。
				if (file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
					this.exportFile = file;
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(LOG_TAG, "Package context not found", e);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Export file not found", e);
			}
		}
		// Wakes doGet even when no file was accepted, so it goes on to its checks instead of
		// waiting out the timeout.
		this.notifyAll();

	}
}
