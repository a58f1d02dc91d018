/*
 * Stand-in for the MFP's server service (test source only, never in the war).
 * A BroadcastReceiver that answers the servlets' broadcasts from what they send:
 * it keeps the imported data and the firmware applied last, as the MFP does.
 */
package serverservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class ServerService extends BroadcastReceiver {

	private static final String ACTION = "jp.co.velralio.advop.serverservice.";

	private byte[] data;
	private byte[] firmware;
	private int updateResult = 0;
	private int updateErrorCode = -3;

	/**
	 * Registers a new server service with a freshly started MFP's state.
	 */
	public static void register(Context context) {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "REMOTE_FIRM_UPDATE_LOCK", "IMPORT",
				"EXPORT", "REMOTE_FIRM_UPDATE", "REMOTE_FIRM_UPDATE_RESULT" }) {
			filter.addAction(ACTION + action);
		}
		context.registerReceiver(new ServerService(), filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final Intent reply = new Intent(intent.getAction() + "_RETURN");
		int result = 1;
		Integer errorCode = null;
		try {
			switch (intent.getAction().substring(ACTION.length())) {
			case "IMPORT":
				final File dir = context.createPackageContext(intent.getStringExtra("package_name"),
						Context.CONTEXT_IGNORE_SECURITY).getFilesDir();
				this.data = Files.readAllBytes(new File(dir, intent.getStringExtra("file_name")).toPath());
				break;
			case "EXPORT":
				if (this.data == null) {
					result = 0;
				} else {
					final File file = File.createTempFile("export_", ".dat", context.getFilesDir());
					Files.write(file.toPath(), this.data);
					reply.putExtra("file_name", file.getName());
					reply.putExtra("package_name", context.getPackageName());
				}
				break;
			case "REMOTE_FIRM_UPDATE":
				final byte[] update = Files.readAllBytes(Paths.get(intent.getStringExtra("file_path")));
				if (Arrays.equals(update, this.firmware)) {
					// no update to the same version
					this.updateResult = 0;
					this.updateErrorCode = -603;
				} else {
					this.firmware = update;
					this.updateResult = 1;
				}
				// fall through: the reply is the result of this update
			case "REMOTE_FIRM_UPDATE_RESULT":
				result = this.updateResult;
				errorCode = (result == 0) ? this.updateErrorCode : null;
				break;
			}
		} catch (IOException | PackageManager.NameNotFoundException e) {
			result = 0;
			errorCode = -605;
		}
		reply.putExtra("result", result);
		if (errorCode != null) {
			reply.putExtra("error_code", errorCode.intValue());
		}
		context.sendBroadcast(reply);
	}
}
