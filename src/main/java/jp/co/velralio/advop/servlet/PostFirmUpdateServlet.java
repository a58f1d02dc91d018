/*
 * Receives a firmware update upload over POST once PostServlet.service has taken the application
 * offline. The body is written to a fixed cache directory, its path is broadcast, and the handler
 * waits up to five minutes for the result. saveBodyToFile and onResultReceived both write the
 * shared result field. doPost reads it to choose between sending the path on and cleaning up and
 * releasing the offline state. On OK the uploaded file is left in place.
 */
package jp.co.velralio.advop.servlet;

import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PostFirmUpdateServlet extends PostServlet{

	private static final long serialVersionUID = 1L;

	private static final String FIRM_UPDATE_FILEPATH = "/cache/recovery/tmp/";
	private Result UpdateResult;		// ファーム更新戻り時の結果

	@Override
	protected synchronized void doPost(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		String tag = this.getActionSend();
		if (tag.contains(".")) {
			tag = tag.substring(tag.lastIndexOf('.') + 1);
		}
		Log.i(LOG_TAG + ":PostFirmUpdateServlet", "Received " + tag + " request");
		// Reset before saveBodyToFile, because that override reports a failed write by setting
		// FILE_RECEPTION_FAILURE here instead of throwing.
		this.UpdateResult = Result.UNDEFINED;

		response.setContentType("text/plain");
		response.setStatus(HttpServletResponse.SC_OK);

		// 応答待ちタイムアウト[sec]
		final int wait_sec = 5 * 60;

		// The name has the form tmp_<tag>_<millis>, so successive uploads get distinct files.
		final File file = saveBodyToFile(request, "tmp_" + tag + "_" + System.currentTimeMillis());

		//リクエストのボディを保存したファイルのサイズ確認
		if (this.UpdateResult != Result.FILE_RECEPTION_FAILURE) {
			// A file that is absent or empty after the write is treated as a missing upload and is
			// never broadcast.
			if (file == null || !file.exists() || file.length() == 0) {

				//Posted file is missing.
				Log.w(LOG_TAG+ ":PostFirmUpdateServlet", "Posted file is missing.");
				this.UpdateResult = Result.UNKNOWN_ERROR;

			} else {

				Log.i(LOG_TAG+ ":PostFirmUpdateServlet", "Received file size  " + file.length());
				final Intent intent = createIntent(request);
				Log.d(LOG_TAG+ ":PostFirmUpdateServlet","file_path: " + file.getPath());
				intent.putExtra("file_path", file.getPath());
				this.sendBroadcast(intent);

				Log.i(LOG_TAG+ ":PostFirmUpdateServlet", "Received waitForResult start ");
				//Sleep Postfirmupate result
				this.waitForResult(wait_sec);
				Log.i(LOG_TAG+ ":PostFirmUpdateServlet", "Received waitForResult end ");

				if (this.UpdateResult == Result.UNDEFINED) {

					//Not received result.
					Log.w(LOG_TAG+ ":PostFirmUpdateServlet","Not received result.");
					this.UpdateResult = Result.UNKNOWN_ERROR;
				}
			}
		}

		response.getWriter().println(this.UpdateResult.message);
		// 正常の場合は処理ないの処理に従う
		// それ以外の場合は、一時ファイルの削除
		if (this.UpdateResult != Result.OK) {
			if (file != null) {
				delete(file);
			}
			// リモート要求によるOfflineフラグを解除する。
			apliOfflineState = 0;
			remoteFirmUpdateUnlock(0, this.UpdateResult.code);
		}
	}

	@Override
	public File saveBodyToFile(ServletRequest request, String fileName) throws IOException {

		InputStream in = null;
		OutputStream out = null;
		File mfpUpdateFile = null;

		try {
			final File dir = new File(FIRM_UPDATE_FILEPATH);
			// The path is built by string concatenation, so FIRM_UPDATE_FILEPATH must keep its
			// trailing slash.
			final File tmpfile = new File(FIRM_UPDATE_FILEPATH + fileName);
			// 受信に失敗した場合も、呼出側で削除できるようファイルを返却する。
			mfpUpdateFile = tmpfile;
			if (!dir.exists()) {
				dir.mkdirs();
				Log.d(LOG_TAG, "mkdirs "+ FIRM_UPDATE_FILEPATH);
			}
			// The directory is made readable and traversable by all users, and the file readable
			// by all, so another process can open the path it is sent; failures are only logged.
			if (!dir.setReadable(true, false)) {
				Log.d(LOG_TAG, "setR failed: " + dir.getName());
			}
			if (!dir.setExecutable(true, false)) {
				Log.d(LOG_TAG, "setX failed: " + dir.getName());
			}

			tmpfile.createNewFile();
			if (!tmpfile.setReadable(true, false)) {
				Log.d(LOG_TAG, "setR failed: " + tmpfile.getName());
			}
			Log.i(LOG_TAG+ "PostFirmUpdateServlet", FIRM_UPDATE_FILEPATH + fileName);

			in = request.getInputStream();
			out = new FileOutputStream(tmpfile);

			byte buffer[] = new byte[1024];

			int readSize = in.read(buffer);

			while (-1 < readSize) {
				out.write(buffer, 0, readSize);
				readSize = in.read(buffer);
			}

		} catch (IOException e) {
			Log.w(LOG_TAG+ ":PostFirmUpdateServlet", "saveBodyToFile() Error");
			this.UpdateResult = Result.FILE_RECEPTION_FAILURE;

		} finally {
			if (out != null) {
				out.close();
			}
		}

		return mfpUpdateFile;

	}

	@Override
	protected synchronized void onResultReceived(Result result, Intent intent) {
		this.UpdateResult = result;

		// Unless the update was accepted (OK) or already requested, the whole cache directory is
		// removed, not just this upload.
		if (!this.UpdateResult.equals(Result.OK)
				&& !this.UpdateResult.equals(Result.RFU_FIRM_UPDATE_REQUESTED)) {
			//ファーム更新要求が受付けられなかった場合はアップデートファイルを削除する。
			File updatedir = new File(FIRM_UPDATE_FILEPATH);
			delete(updatedir);
		}
		this.notifyAll();
	}

	/**
	 * 指定したファイル、ディレクトリを削除する.
	 *
	 * @param f
	 */
	private void delete(File f) {

		// Deletes depth-first, removing the children of a directory before the directory itself,
		// since File.delete does not remove a non-empty directory.
		if (!f.exists()) {
			return;
		}

		if (f.isFile()) {
			f.delete();
			Log.i(LOG_TAG, "Delete file: " + f.getName());
		}
		if (f.isDirectory()) {
			final File[] listFiles = f.listFiles();
			for (int i = 0; i < listFiles.length; i++) {
				delete(listFiles[i]);
			}
			f.delete();
			return;

		}
	}

}
