// Stand-in for the core framework's IgawLogger: writes to android.util.Log. logType follows the
// library's LiveOpsLogger scheme (0=E, 1=W, 2=I, 3=D, 4=V); other values log nothing. This stand-in
// has no test mode, so lines marked onlyTestMode are written too.
package com.igaworks.core;

import android.content.Context;
import android.util.Log;

public class IgawLogger {

	public static void Logging(Context context, String tag, String msg, int logType) {
		Logging(context, tag, msg, logType, false);
	}

	/**
	 * context is not used, so a null context is fine.
	 */
	public static void Logging(Context context, String tag, String msg, int logType, boolean onlyTestMode) {
		switch (logType) {
		case 0:
			Log.e(tag, msg);
			break;
		case 1:
			Log.w(tag, msg);
			break;
		case 2:
			Log.i(tag, msg);
			break;
		case 3:
			Log.d(tag, msg);
			break;
		case 4:
			Log.v(tag, msg);
			break;
		}
	}
}
