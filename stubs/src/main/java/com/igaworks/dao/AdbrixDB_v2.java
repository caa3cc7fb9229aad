// Stand-in for the core framework's AdbrixDB_v2: only its date format, which the library uses for
// the stored login time.
package com.igaworks.dao;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AdbrixDB_v2 {

	public static final SimpleDateFormat DB_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
}
