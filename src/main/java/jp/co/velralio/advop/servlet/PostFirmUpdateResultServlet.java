/*
 * Answers a POST by broadcasting the configured send action with no extras and waiting up to 60
 * seconds for the reply. It then writes that Result's message as plain text. It extends
 * BaseServlet directly, so it does not take the application offline first the way PostServlet and
 * its subclasses do.
 */
package jp.co.velralio.advop.servlet;

import android.content.Intent;
import android.util.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PostFirmUpdateResultServlet extends BaseServlet {

	private static final long serialVersionUID = 1L;

	private Result UpdateReturnResult;		// ファーム更新戻り時の結果

		protected synchronized void doPost(
				final HttpServletRequest request,
				final HttpServletResponse response) throws ServletException,
				IOException {

				String tag = this.getActionSend();
				// Logs only the last segment of a dotted action, e.g. a.b.GET_RESULT becomes
				// GET_RESULT.
				if (tag.contains(".")) {
					tag = tag.substring(tag.lastIndexOf('.') + 1);
				}
				 Log.i(LOG_TAG, "Received " + tag + " request");
				this.UpdateReturnResult = Result.UNDEFINED;

				response.setContentType("text/plain");
				response.setStatus(HttpServletResponse.SC_OK);

				final int wait_sec = 60;
				final Intent intent = new Intent(this.getActionSend());
				this.sendBroadcast(intent);

				Log.i(LOG_TAG, "Received waitForResult start ");
				//Sleep Postfirmupate result
				this.waitForResult(wait_sec);
				Log.i(LOG_TAG, "Received waitForResult end ");

				// A missing reply is reported as UNKNOWN_ERROR (Failed error:-699) rather than
				// Undefined.
				if (this.UpdateReturnResult == Result.UNDEFINED) {
					//Not received result.
					Log.w(LOG_TAG,"Not received result.");
					response.getWriter().println(Result.UNKNOWN_ERROR.message);
				} else {
					response.getWriter().println(this.UpdateReturnResult.message);
				}

		}

		@Override
		 protected synchronized void onResultReceived(Result result, Intent intent) {
		this.UpdateReturnResult = result;
		this.notifyAll();
	}
}
