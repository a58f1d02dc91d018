/*
 * Handles an uploaded file import over POST in two phases. service first asks a remote service to
 * take the application offline and blocks on a static lock for up to 60 seconds for its reply;
 * only an OK reply passes the request on to doPost. doPost saves the body, broadcasts its name and
 * this package's name, waits up to five minutes for the result, and on any non-OK result clears
 * the offline flag and broadcasts an unlock. While the flag is set, further requests are refused
 * with APL_OFFLINE_FAIL. The lock, flag and offline result are static and shared by every instance
 * and subclass.
 */
package jp.co.velralio.advop.servlet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PostServlet extends BaseServlet {
	private static final long serialVersionUID = 1L;

	private Result importResult;
	/**
	 * Static, so the offline handshake is serialised across all PostServlet instances and
	 * subclasses; the receiver notifies on this same object.
	 */
	private static final Object apliOfflineLock = new Object();
	private BroadcastReceiver appliOfflineResultReceiver = null;
	private static Result appliOfflineResult = Result.APL_OFFLINE_FAIL;
	/**
	 * 1 once the remote service has answered the offline request without NG, 0 otherwise; set by
	 * the receiver and cleared on a failed doPost.
	 */
	protected static int apliOfflineState = 0;

	@Override
	public void service(final ServletRequest request, final ServletResponse response)
			throws ServletException, IOException {

		Log.d(LOG_TAG + ":PostServlet", "accept request");

		// オフライン化完了通知の待ち時間[ms]
		int wait_msec = 60000;

		synchronized (apliOfflineLock) {
			Log.d(LOG_TAG, "apliOfflineState = " + apliOfflineState);

			// State 1 means offline is already held, so another request is refused rather than
			// sending a second lock request.
			if (apliOfflineState != 1) {
				// リモートサービスからの通知を受信する為のリスナを登録する。
				if (androidContext != null) {
					appliOfflineResultReceiver = new AppliOfflineResultReceiver();
					IntentFilter filter = new IntentFilter(
							"jp.co.velralio.advop.serverservice.REMOTE_FIRM_UPDATE_LOCK_RETURN");
					androidContext.registerReceiver(
							appliOfflineResultReceiver, filter);
				}
				// アプリをオフライン化する。
				final Intent intent = new Intent(
						"jp.co.velralio.advop.serverservice.REMOTE_FIRM_UPDATE_LOCK");
				Log.d(LOG_TAG, "send action =" + intent.getAction());
				// Preset to UNKNOWN_ERROR so a timeout without any reply ends in Failed
				// error:-699.
				appliOfflineResult = Result.UNKNOWN_ERROR;
				this.sendBroadcast(intent);

				try {
					// オフライン化完了通知待ち。
					Log.d(LOG_TAG, "wait for response...");
					// wait releases apliOfflineLock, which the receiver must acquire to call
					// notifyAll; it returns on notify, timeout or interrupt.
					apliOfflineLock.wait(wait_msec);
					Log.d(LOG_TAG, "wait for response end. result="
							+ appliOfflineResult.code);
				} catch (InterruptedException e) {
					Log.w(LOG_TAG, "illegal awake", e);

				} finally {
					// リスナを解放する。
					if (appliOfflineResultReceiver != null) {
						if (androidContext != null) {
							androidContext
									.unregisterReceiver(appliOfflineResultReceiver);
							appliOfflineResultReceiver = null;
						}
					}
				}
			} else {
				appliOfflineResult = Result.APL_OFFLINE_FAIL;
			}
		}

		// Any result other than OK is returned as text with HTTP 200, and doPost is not called.
		if (appliOfflineResult != Result.OK) {
			// apli offline fail
			Log.d(LOG_TAG, "apli offline fail.");

			response.setContentType("text/plain");

			final HttpServletResponse httpResp = (HttpServletResponse) response;
			httpResp.setStatus(HttpServletResponse.SC_OK);

			response.getWriter().println(appliOfflineResult.message);

		} else {
			// apli offline success
			Log.d(LOG_TAG, "apli offline success.");

			// オフライン化に成功したので、自身の処理を実施する。
			super.service(request, response);
		}
	}

	@Override
	protected synchronized void doPost(final HttpServletRequest request,
			final HttpServletResponse response) throws ServletException,
			IOException {

		String tag = this.getActionSend();
		if (tag.contains(".")) {
			tag = tag.substring(tag.lastIndexOf('.') + 1);
		}
		Log.i(LOG_TAG, "Received " + tag + " request");
		this.importResult = Result.UNDEFINED;

		response.setContentType("text/plain");
		response.setStatus(HttpServletResponse.SC_OK);

		final int wait_sec = 5 * 60;

		// Uses BaseServlet.saveBodyToFile, so the file lives under this app's files directory and
		// only its bare name and the package name are broadcast.
		final File file = this.saveBodyToFile(request, "tmp_" + tag + "_" + System.currentTimeMillis());

		if (file == null || !file.exists() || file.length() == 0) {

			//Posted file is missing.
			Log.w(LOG_TAG, "Posted file is missing.");
			this.importResult = Result.UNKNOWN_ERROR;

		} else {

			Log.i(LOG_TAG, "Received file size  " + file.length());
			final Intent intent = createIntent(request);
			intent.putExtra("file_name", file.getName());
			intent.putExtra("package_name", getAndroidPackageName());
			this.sendBroadcast(intent);

			Log.i(LOG_TAG, "Received waitForResult start ");
			this.waitForResult(wait_sec);
			Log.i(LOG_TAG, "Received waitForResult end ");

			// Deleted after the wait whatever the outcome, so the file stays available for the
			// whole wait.
			final boolean deleted = file.delete();
			Log.i(LOG_TAG, "Delete tmp file: " + file.getName() + ": " + deleted);

			if (this.importResult == Result.UNDEFINED) {
				//Not received result.
				Log.w(LOG_TAG,"Not received result.");
				this.importResult = Result.UNKNOWN_ERROR;
			}
		}

		response.getWriter().println(this.importResult.message);

		// A non-OK result ends the offline state: the flag is cleared and an unlock is broadcast
		// with the failure code. On OK the offline state is left set.
		if (this.importResult != Result.OK) {
			apliOfflineState = 0;
			remoteFirmUpdateUnlock(0, this.importResult.code);
		}

	}

	/*
	 * アプリのオフライン化結果を受信する為のリスナクラス。
	 */
	private class AppliOfflineResultReceiver extends BroadcastReceiver {

		AppliOfflineResultReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The result extra is required. An NG reply is replaced by its error_code, e.g. -604
			// gives APL_OFFLINE_FAIL, and any non-NG value, even an unknown one, sets the offline
			// flag.
			String resultCode = intent.getExtras().get("result").toString();
			Log.i(LOG_TAG, "result: " + resultCode);

			Result r = Result.of(resultCode);
			if(r.equals(Result.NG)){
				String errorCode = intent.getExtras().get("error_code").toString();
				r = Result.of(errorCode);
				Log.i(LOG_TAG, "error_code: " + errorCode);
			} else {
				// オフライン化が成功した場合、オフライン化フラグをセットする。
				apliOfflineState = 1;
			}

			appliOfflineResult = r;
			Log.d(LOG_TAG, "onAppliOfflineResultReceived:notifyAll result="
					+ appliOfflineResult.code);
			// Notifies while holding the lock, as Object.notifyAll requires; the service thread
			// resumes once it gets the lock back.
			synchronized (apliOfflineLock) {
				apliOfflineLock.notifyAll();
			}
		}

	}

	/**
	 * リモートファーム更新のロック解除を通知する.
	 */
	protected void remoteFirmUpdateUnlock(int result, int errorCode) {

		// Both extras are ints; callers here pass 0 as result and the failing Result's code as
		// error_code.
		final Intent intent = new Intent("jp.co.velralio.advop.serverservice.REMOTE_FIRM_UPDATE_UNLOCK");

		intent.putExtra("result", result);
		intent.putExtra("error_code", errorCode);
		this.sendBroadcast(intent);
	}

	@Override
	protected synchronized void onResultReceived(Result result, Intent intent) {
		this.importResult = result;
		this.notifyAll();
	}
}
