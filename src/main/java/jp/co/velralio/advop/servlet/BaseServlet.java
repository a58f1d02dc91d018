/*
 * Bridges HTTP requests to Android broadcast intents. init reads the send and return actions from
 * the servlet config and, when the servlet context carries an Android Context, registers a
 * receiver for the return action. Subclasses broadcast a request intent, then block in
 * waitForResult on their own monitor. The receiver maps the reply's result extra to a Result and
 * calls onResultReceived, which in each subclass here stores it and calls notifyAll. service runs
 * requests one at a time across all subclasses by locking on the class.
 */
package jp.co.velralio.advop.servlet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

abstract class BaseServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	protected static final String LOG_TAG = "advop.serverservice";

	/**
	 * 応答を待つ秒数
	 */
	private static final int RETURN_TIMEOUT_SEC = 60;

	private String actionSend;
	private String actionReturn;
	protected Context androidContext;
	private BroadcastReceiver resultReceiver;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		this.actionSend = config.getInitParameter("actionSend");
		this.actionReturn = config.getInitParameter("actionReturn");

		// The Android Context is only present when the hosting container has stored it under this
		// attribute. Without it androidContext stays null and no receiver is registered, so
		// sendBroadcast returns false and saveBodyToFile returns null.
		Object context = config.getServletContext().getAttribute(
				"org.mortbay.ijetty.context");
		if (context instanceof Context) {
			this.androidContext = (Context) context;

			this.resultReceiver = new ResultReceiver();

			IntentFilter filter = new IntentFilter(this.actionReturn);
			this.androidContext.registerReceiver(this.resultReceiver, filter);
		}
	}

	public void destroy() {
		super.destroy();

		// Both checks mirror init: the receiver exists only when a Context was found, so destroy
		// does nothing without one.
		if (this.resultReceiver != null && this.androidContext != null) {
			this.androidContext.unregisterReceiver(this.resultReceiver);
			this.resultReceiver = null;
		}

	}

	public void service(ServletRequest request, ServletResponse response)
			throws ServletException, IOException {

		Log.d(LOG_TAG, "accept request");

		// Locking on the class rather than the instance makes requests to every BaseServlet
		// subclass that pass through here run one after another.
		synchronized (BaseServlet.class) {
			super.service(request, response);
		}
	}

	/**
	 * パラメータ付きでサービスを呼び出す場合に使用するアクションを返却する.
	 * 
	 * @return String 呼び出すサービスアクション
	 */
	public String getActionSend() {
		// Returns an empty string rather than null, so callers can build intents or call contains
		// and substring without a null check.
		return (this.actionSend == null) ? "" : this.actionSend;
	}

	/**
	 * 呼び出したサービスからの結果を返却する際に使用するアクションを返却する.
	 * 
	 * @return String 呼び出したサービスからの結果を返却する際に使用するアクション
	 */
	public String getActionReturn() {
		return (this.actionReturn == null) ? "" : this.actionReturn;
	}

	/**
	 * Intentをサービスに通知する.
	 * 
	 * @param intent
	 *            通知するIntent
	 * @return boolean 通知の可否
	 */
	public boolean sendBroadcast(Intent intent) {
		boolean sent = false;

		// Returns false without sending when no Android Context was injected; the callers here
		// ignore the return value.
		if (this.androidContext != null) {
			this.androidContext.sendBroadcast(intent);
			sent = true;
		}

		return sent;
	}

	/**
	 * リクエストのボディをファイルに保存する.
	 * <p>
	 * Fileオブジェクトは呼出側で削除すること。
	 * 
	 * @param request
	 *            保存対象データのリクエスト
	 * @return File 保存されたファイル
	 */
	public File saveBodyToFile(ServletRequest request, String fileName)
			throws IOException {
		File file = null;
		if (this.androidContext != null) {
			OutputStream out = null;
			try {
				InputStream in = request.getInputStream();
				// openFileOutput writes under this app's getFilesDir, so the returned File is
				// rebuilt there from the same name. An IOException propagates after the output is
				// closed, and no File is returned.
				out = this.androidContext.openFileOutput(fileName,
						Context.MODE_WORLD_READABLE);
				byte buffer[] = new byte[1024];
				int readSize = in.read(buffer);
				// Copies 1 KB at a time until read returns -1. An empty body leaves an existing
				// zero-length file, which callers treat as a missing upload.
				while (-1 < readSize) {
					out.write(buffer, 0, readSize);
					readSize = in.read(buffer);
				}

				file = new File(this.androidContext.getFilesDir(), fileName);
			} finally {
				if (out != null) {
					out.close();
				}
			}
		}
		return file;
	}

	/**
	 * サービスの戻りを待つ.
	 */
	protected void waitForResult() {
		try {
			// Object.wait requires the caller to hold this instance's monitor, so this is called
			// from synchronized doGet or doPost. Waiting releases that monitor, which lets the
			// synchronized onResultReceived run. It returns after 60 s, on notifyAll or on
			// interrupt, so callers detect a timeout by their result field still being UNDEFINED.
			this.wait(RETURN_TIMEOUT_SEC * 1000);

		} catch (InterruptedException e) {
			Log.w(LOG_TAG, "illegal awake", e);
		}
	}
	protected void waitForResult(int wait_sec) {
		try {
			// Same as above with a caller-chosen timeout in seconds, converted to ms in int
			// arithmetic; wait(0) would wait with no timeout.
			this.wait(wait_sec * 1000);

		} catch (InterruptedException e) {
			Log.w(LOG_TAG, "illegal awake", e);
		}
	}
	/**
	 * サービスからの結果を受信した場合に呼ばれる.
	 */
	protected abstract void onResultReceived(Result result, Intent intent);

	protected Intent createIntent(final HttpServletRequest request) {
		// The request's username and password parameters are copied as extras; a missing parameter
		// is put as a null extra.
		final Intent intent = new Intent(getActionSend());
		intent.putExtra("username", request.getParameter("username"));
		intent.putExtra("password", request.getParameter("password"));
		return intent;
	}

	protected File getFilesDirOf(String packageName) throws PackageManager.NameNotFoundException {
		// Builds a context for another installed package to reach its files directory; an unknown
		// package throws NameNotFoundException.
		Context remoteContext = this.androidContext.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
		return remoteContext.getFilesDir();
	}

	protected String getAndroidPackageName() {
		return this.androidContext.getPackageName();
	}

	/**
	 * AndroidのIntentからの応答を受信するためのレシーバークラス.
	 * <p>
	 * 受信を契機に待ち受け呼び出し元を再開する。
	 */
	private class ResultReceiver extends BroadcastReceiver {
		/**
		 * {@inheritDoc}
		 * <p>
		 * 戻り待ち状態を解除する。
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(LOG_TAG, "Received return Intent: " + action);
			// Only replies carrying the configured return action are handled, and such a reply
			// must have a result extra.
			if (getActionReturn().equals(action)) {
				String resultCode = intent.getExtras().get("result").toString();
				Log.i(LOG_TAG, "result: " + resultCode);

				Result result = Result.of(resultCode);
				// A generic NG is refined when the reply carries an error_code, e.g. error_code
				// -605 turns NG into FILE_RECEPTION_FAILURE. An unknown code maps to UNDEFINED,
				// which the waiting handlers treat like no reply.
				if(result.equals(Result.NG)){
					if(intent.getExtras().get("error_code")!=null){
						String errorCode = intent.getExtras().get("error_code").toString();
						result = Result.of(errorCode);
						Log.i(LOG_TAG, "error_code: " + errorCode);
					}
				}

				onResultReceived(result, intent);
			}
		}
	}
}
