/*
 * Routes content-URI requests to the DAO or store that owns each one: stored activity records,
 * per-name tables, two typed key-value preference stores and two Hulk tables. Every request is
 * first turned into an integer code by the static uriMatcher. Query, insert, update and delete
 * then branch on that code and read ids, dates, counts and table names from fixed path-segment
 * positions. The database handle opened in onCreate goes to the branches that take it as an
 * argument, while the other DAOs are reached through their own getInstance singletons. The static
 * put/get and family helpers check LightApplication.isMainProcess(): when it is false they call
 * the store or DAO directly, and when it is true they send the same operation through the
 * ContentResolver to these handlers.
 */
package com.evdenor.light.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import ralviza.DatabaseManager;
import ralviza.HomeTableDao;
import ralviza.CursorReader;
import ralviza.SleepDao;
import ralviza.SportHourDao;
import ralviza.HulkDataTable;
import ralviza.HulkInfoTable;
import ralviza.PrefStore;
import ralviza.PreferenceStore;
import ralviza.ReportHelper;
import ralviza.HexUtil;

import com.evdenor.light.LightApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LightProvider extends ContentProvider {
	/**
	 * All the other URIs below extend this base, and its authority must stay equal to the one
	 * registered in uriMatcher, or requests built from these constants stop matching.
	 */
	static public final Uri baseUri = Uri.parse("content://com.evdenor.light");
	/**
	 * This is only a prefix: callers must append the two digit segments that the hulk/d/#/#
	 * pattern expects. hulkHUri and hulkIUri match as they stand, as codes 101 and 103.
	 */
	static public final Uri hulkHUri = Uri.withAppendedPath(baseUri, "hulk/h");
	static public final Uri hulkDUri = Uri.withAppendedPath(baseUri, "hulk/d");
	static public final Uri hulkIUri = Uri.withAppendedPath(baseUri, "hulk/i");
	
	/**
	 * The home URIs are bases, and a request matches only after its id, date, count or device
	 * segments are appended in the shapes registered below. For example, homeDUri plus one digit
	 * segment becomes code 2.
	 */
	static public final Uri homeUri = Uri.withAppendedPath(baseUri, "home");
	static public final Uri homeDUri = Uri.withAppendedPath(baseUri, "home/d");
	static public final Uri homeTUri= Uri.withAppendedPath(baseUri, "home/t");
	static public final Uri homeTtUri = Uri.withAppendedPath(baseUri, "home/tt");
	static public final Uri homeTdUri = Uri.withAppendedPath(baseUri, "home/td");
	static public final Uri homeIdUri= Uri.withAppendedPath(baseUri, "home/id");
	static public final Uri homeChangeUri= Uri.withAppendedPath(baseUri, "home/change");
	static public final Uri homeFavUri= Uri.withAppendedPath(baseUri, "home/fav");
	static public final Uri homeDeleteUri= Uri.withAppendedPath(baseUri, "home/delete");
	static public final Uri homeBetweenUri= Uri.withAppendedPath(baseUri, "home/bwtween");
	//下面是家庭版的uri
	static public final Uri familyUri = Uri.withAppendedPath(baseUri, "family");
	/**
	 * The family URIs use one flat first segment such as "family_d" instead of nested paths. Each
	 * expects a text segment next, which is the table name for most codes.
	 */
	static public final Uri familyDUri = Uri.withAppendedPath(baseUri, "family_d");
	static public final Uri familyTUri = Uri.withAppendedPath(baseUri, "family_t");
	static public final Uri familyTtUri = Uri.withAppendedPath(baseUri, "family_tt");
	static public final Uri familyTdUri = Uri.withAppendedPath(baseUri, "family_td");
	static public final Uri familyIdUri = Uri.withAppendedPath(baseUri, "family_id");
	static public final Uri familyChangeUri= Uri.withAppendedPath(baseUri, "family_change");
	static public final Uri familyCreateUri= Uri.withAppendedPath(baseUri, "family_create");
	static public final Uri familyDeleteUri= Uri.withAppendedPath(baseUri, "family_delete");
	static public final Uri familyClearUri= Uri.withAppendedPath(baseUri, "family_clear");
	static public final Uri familyBetweenUri= Uri.withAppendedPath(baseUri, "family_between");
	static public final Uri familyBackupUri= Uri.withAppendedPath(baseUri, "family_backup");
	static public final Uri familyRestoreUri= Uri.withAppendedPath(baseUri, "family_restore");

	static public final Uri sportUri = Uri.withAppendedPath(baseUri, "sport");
	static public final Uri sleepUri = Uri.withAppendedPath(baseUri, "sleep");
	//scsp 存储对应的uri
	static public final Uri scspStringUri = Uri.withAppendedPath(baseUri, "scsp/string");
	/**
	 * The key is appended as the last segment, and query reads it back with getLastPathSegment.
	 * Insert and update take both key and value from ContentValues instead.
	 */
	static public final Uri scspIntUri = Uri.withAppendedPath(baseUri, "scsp/int");
	static public final Uri scspLongUri = Uri.withAppendedPath(baseUri, "scsp/long");
	static public final Uri scspFloatUri = Uri.withAppendedPath(baseUri, "scsp/float");
	static public final Uri scspBooleanUri = Uri.withAppendedPath(baseUri, "scsp/boolean");
	//fcsp 存储对应的uri
	static public final Uri fcspStringUri = Uri.withAppendedPath(baseUri, "fcsp/string");
	/**
	 * Same layout as the scsp group, but these codes (35 to 39) go to PrefStore rather than
	 * PreferenceStore.
	 */
	static public final Uri fcspIntUri = Uri.withAppendedPath(baseUri, "fcsp/int");
	static public final Uri fcspLongUri = Uri.withAppendedPath(baseUri, "fcsp/long");
	static public final Uri fcspFloatUri = Uri.withAppendedPath(baseUri, "fcsp/float");
	static public final Uri fcspBooleanUri = Uri.withAppendedPath(baseUri, "fcsp/boolean");
	static public final Uri pilaoTableUri = Uri.parse("content://com.evdenor.light/pilao_table");
	static public final Uri pilaoTableSlashUri = Uri.parse("content://com.evdenor.light/pilao_table/");
	static public final Uri qingxuTableUri = Uri.parse("content://com.evdenor.light/qingxu_table");
	static public final Uri qingxuTableSlashUri = Uri.parse("content://com.evdenor.light/qingxu_table/");
	static public final Uri yundongxinlvTableUri = Uri.parse("content://com.evdenor.light/yundongxinlv_table");
	static public final Uri yundongxinlvTableAltUri = Uri.parse("content://com.evdenor.light/yundongxinlv_table");

	/**
	 * Column order matters: every getter below reads the value at column index 1, so "value" must
	 * stay second.
	 */
	private static final String[] columnNames = { "key", "value" };

	/**
	 * Maps each registered path shape to the code the CRUD methods branch on. A URI that matches
	 * nothing yields UriMatcher.NO_MATCH (-1), which then appears in the exception messages. "#"
	 * accepts only a segment of digits and "*" accepts any text.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		// The segment indexes used by query count from the first segment. For "home/#/#" the
		// device id is segment 1 and the count is segment 2. Under "home/t/#/#" the page is
		// segment 2 and the date segment 3.
		uriMatcher.addURI("com.evdenor.light", "home/#/#", 1);
		uriMatcher.addURI("com.evdenor.light", "home/d/#", 2);
		uriMatcher.addURI("com.evdenor.light", "home/t/#/#", 3);
		uriMatcher.addURI("com.evdenor.light", "home/id/#", 4);
		// The last segment is a comma-separated device list with one trailing character, which
		// query strips before splitting.
		uriMatcher.addURI("com.evdenor.light", "home/change/#/#/*", 5);
		uriMatcher.addURI("com.evdenor.light", "home/fav", 6);
		uriMatcher.addURI("com.evdenor.light", "home/delete/#", 7);
		uriMatcher.addURI("com.evdenor.light", "home/tt/#/#/#/#", 8);
		// Unlike code 8, the fourth segment here is free text and is passed on as a string.
		uriMatcher.addURI("com.evdenor.light", "home/td/#/*/#", 11);
		uriMatcher.addURI("com.evdenor.light", "home/bwtween/#/#/#", 9);
		uriMatcher.addURI("com.evdenor.light", "sport/#", 10);
		uriMatcher.addURI("com.evdenor.light", "sleep/#", 20);
		uriMatcher.addURI("com.evdenor.light", "scsp/string/*", 30);
		uriMatcher.addURI("com.evdenor.light", "scsp/int/*", 31);
		uriMatcher.addURI("com.evdenor.light", "scsp/long/*", 32);
		uriMatcher.addURI("com.evdenor.light", "scsp/float/*", 33);
		uriMatcher.addURI("com.evdenor.light", "scsp/boolean/*", 34);
		uriMatcher.addURI("com.evdenor.light", "fcsp/string/*", 35);
		uriMatcher.addURI("com.evdenor.light", "fcsp/int/*", 36);
		uriMatcher.addURI("com.evdenor.light", "fcsp/long/*", 37);
		uriMatcher.addURI("com.evdenor.light", "fcsp/float/*", 38);
		uriMatcher.addURI("com.evdenor.light", "fcsp/boolean/*", 39);
		//家庭版的uri
		uriMatcher.addURI("com.evdenor.light", "family/*/#/#", 51);
		// Both segments are free text here, so the date is not limited to digits as it is for
		// home/d.
		uriMatcher.addURI("com.evdenor.light", "family_d/*/*", 52);
		uriMatcher.addURI("com.evdenor.light", "family_t/*/#/#", 53);
		uriMatcher.addURI("com.evdenor.light", "family_tt/*/#/#/#/#", 59);
		uriMatcher.addURI("com.evdenor.light", "family_td/*/#/*/#", 61);
		uriMatcher.addURI("com.evdenor.light", "family_id/*/#", 54);
		uriMatcher.addURI("com.evdenor.light", "family_change/*/#/#/*", 55);
		// Codes 56, 57, 58, 62 and 63 are commands rather than reads: query runs the table
		// operation and returns a null cursor.
		uriMatcher.addURI("com.evdenor.light", "family_create/*", 56);
		uriMatcher.addURI("com.evdenor.light", "family_delete/*", 57);
		uriMatcher.addURI("com.evdenor.light", "family_clear/*", 58);
		uriMatcher.addURI("com.evdenor.light", "family_between/*/#/#/#", 60);
		uriMatcher.addURI("com.evdenor.light", "family_backup/*", 62);
		uriMatcher.addURI("com.evdenor.light", "family_restore/*", 63);

		// Codes 101 and 103 hand the caller's projection, selection and sort order straight to the
		// Hulk tables. Only code 102 takes its arguments from the path.
		uriMatcher.addURI("com.evdenor.light", "hulk/h", 101);
		uriMatcher.addURI("com.evdenor.light", "hulk/d/#/#", 102);
		uriMatcher.addURI("com.evdenor.light", "hulk/i", 103);
	}

	/**
	 * Opened once in onCreate and never reassigned here. The CursorReader static calls,
	 * SportHourDao and SleepDao receive it as an argument, so those branches rely on onCreate
	 * having run first.
	 */
	private SQLiteDatabase database;

	/**
	 * Only the shared handle is fetched here and no table is read. Returning true tells Android
	 * the provider has loaded.
	 */
	@Override
	public boolean onCreate() {
		database = DatabaseManager.getInstance(getContext()).openDatabase();
		return true;
	}

	/**
	 * Returns a cursor for record, preference and Hulk reads. It also serves as the command
	 * channel for family table maintenance, where it returns null. Numeric segments are converted
	 * with HexUtil.parseIntOr or parseLongOr, with 0 as the second argument.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		// UriMatcher compares the authority and every segment, so a URI with an extra or a missing
		// segment falls to the final else and throws.
		int match = uriMatcher.match(uri);
		if (match == 2) {
			// Segment 0 is "home" and segment 1 is "d", so for home/d/123 the date text is "123".
			// Page 0 is passed because this shape has no page segment.
			String date = uri.getPathSegments().get(2);
			c = CursorReader.queryCursorByDate(database, date, 0, sortOrder);
		} else if (match == 3) {
			// Same lookup as code 2, but the page comes from the path instead of being fixed at 0.
			int page = HexUtil.parseIntOr(uri.getPathSegments().get(2), 0);
			String date = uri.getPathSegments().get(3);
			c = CursorReader.queryCursorByDate(database, date, page, sortOrder);
		} else if (match == 8) {
			// Segments 2 to 5 are the device id, isTc, Mac and the record count. Mac is converted
			// to a long here, and the digits-only "#" pattern is what keeps that segment numeric.
			String deviceid = uri.getPathSegments().get(2);
			String isTc = uri.getPathSegments().get(3);
			String Mac = uri.getPathSegments().get(4);
			int recordNeeded = HexUtil.parseIntOr(uri.getPathSegments().get(5), 0);
			// Only the exact string "DESC" selects descending; null, "desc" or "DESC LIMIT 5" all
			// give false.
			boolean isDesc = "DESC".equals(sortOrder);
			c = CursorReader.getInstance().queryByTypeBefore(HexUtil.parseIntOr(deviceid, 0), HexUtil.parseLongOr(isTc, 0), HexUtil.parseLongOr(Mac, 0), isDesc, recordNeeded);
		} else if (match == 11) {
			// Mac stays text here because its segment was registered with "*".
			String deviceid = uri.getPathSegments().get(2);
			String Mac = uri.getPathSegments().get(3);
			int recordNeeded = HexUtil.parseIntOr(uri.getPathSegments().get(4), 0);
			boolean isDesc = "DESC".equals(sortOrder);
			c = CursorReader.getInstance().queryByTypeAndDate(HexUtil.parseIntOr(deviceid, 0), Mac, isDesc, recordNeeded);
		} else if (match == 9) {
			// The three digit segments are the device id, Mac and the interval. Only the interval
			// is converted; the first two are passed as strings.
			String deviceid = uri.getPathSegments().get(2);
			String Mac = uri.getPathSegments().get(3);
			int interval = HexUtil.parseIntOr(uri.getPathSegments().get(4), 0);
			c = CursorReader.queryDatesBetween(database, deviceid, Mac, interval);
		} else if (match == 1) { // home
			// This shape has no literal second word, so the device id sits at segment 1 and the
			// record count at segment 2.
			String deviceid = uri.getPathSegments().get(1);
			int recordNeeded = HexUtil.parseIntOr(uri.getPathSegments().get(2), 0);
			c = CursorReader.queryDates(database, deviceid, recordNeeded);
			return c;
		} else if (match == 4) {
			// The single digit segment is a record time that serves as the id, converted to a
			// long.
			String time = uri.getPathSegments().get(2);
			c = CursorReader.getInstance().queryById(HexUtil.parseLongOr(time, 0));
		} else if (match == 5) {
			String deviceid = uri.getPathSegments().get(2);
			String isfirst = uri.getPathSegments().get(3);
			String deviceStr = uri.getPathSegments().get(4);
			// The device list ends with one extra character that is cut off before splitting, so
			// "3,5," becomes "3,5" and then {"3","5"}. A one-character segment such as "," leaves
			// an empty string, which TextUtils.split turns into an empty array.
			String[] devices = TextUtils.split(deviceStr.substring(0, deviceStr.length() - 1), ",");
			c = CursorReader.getInstance().queryUpdatedSince(HexUtil.parseLongOr(deviceid, 0), HexUtil.parseLongOr(isfirst, 0), devices);
		} else if (match == 6) {
			// The favourites read takes no path arguments; null is passed as its second parameter.
			c = CursorReader.queryFavorites(database, null);
		} else if (match == 10) {
			// The parent id is segment 1, right after "sport", and after "sleep" for code 20.
			long parentId = HexUtil.parseLongOr(uri.getPathSegments().get(1), 0);
			c = SportHourDao.queryByParent(database, parentId);
		} else if (match == 20) {
			long parentId = HexUtil.parseLongOr(uri.getPathSegments().get(1), 0);
			c = SleepDao.getInstance().queryByParent(database, parentId);
		} else if (match == 30) {
			// The key is the last path segment. A key with "/" in it would split into extra
			// segments and no longer match "*".
			String key = uri.getLastPathSegment();
			String value = PreferenceStore.getString(key);
			c = makeRowCursor(key, value);
		} else if (match == 31) {
			String key = uri.getLastPathSegment();
			// Only the int getter honours a caller default: getScspIntOr sends it as the "def"
			// query parameter. Without that parameter the one-argument getInt is used. A
			// non-numeric def makes Integer.parseInt throw NumberFormatException.
			String def = uri.getQueryParameter("def");
			int value = def == null ? PreferenceStore.getInt(key) : PreferenceStore.getInt(key, Integer.parseInt(def));
			c = makeRowCursor(key, value);
		} else if (match == 32) {
			String key = uri.getLastPathSegment();
			long value = PreferenceStore.getLong(key);
			c = makeRowCursor(key, value);
		} else if (match == 33) {
			String key = uri.getLastPathSegment();
			float value = PreferenceStore.getFloat(key);
			c = makeRowCursor(key, value);
		} else if (match == 34) {
			String key = uri.getLastPathSegment();
			boolean value = PreferenceStore.getBoolean(key);
			// Booleans travel as 1 or 0 in the cursor, and the getters turn them back with
			// getInt(1) == 1.
			c = makeRowCursor(key, value ? 1 : 0);
		} else if (match == 35) {
			String key = uri.getLastPathSegment();
			String value = PrefStore.getString2(key);
			c = makeRowCursor(key, value);
		} else if (match == 36) {
			String key = uri.getLastPathSegment();
			int value = PrefStore.getInt2(key);
			c = makeRowCursor(key, value);
		} else if (match == 37) {
			String key = uri.getLastPathSegment();
			long value = PrefStore.getLong2(key);
			c = makeRowCursor(key, value);
		} else if (match == 38) {
			String key = uri.getLastPathSegment();
			float value = PrefStore.getFloat2(key);
			c = makeRowCursor(key, value);
		} else if (match == 39) {
			String key = uri.getLastPathSegment();
			boolean value = PrefStore.getBoolean2(key);
			c = makeRowCursor(key, value ? 1 : 0);
		} else if (match == 51) { //家庭版的uri
			// Unlike the later family codes, segment 1 here is read as the device id, not a table
			// name. The date and the page follow, and only the page is converted.
			String deviceid = uri.getPathSegments().get(1);
			String date = uri.getPathSegments().get(2); //请求数据的时间
			int page = HexUtil.parseIntOr(uri.getPathSegments().get(3), 0); //请求数据的页面
			c = HomeTableDao.getInstance().queryBeforeDate(date, page, deviceid);
		} else if (match == 52) {
			// Code 52 also reads segment 1 as the device id.
			String deviceid = uri.getPathSegments().get(1);
			String date = uri.getPathSegments().get(2); //请求数据的时间
			c = HomeTableDao.getInstance().queryCursorByDate(date, 0, sortOrder, deviceid);
		} else if (match == 53) {
			String deviceid = uri.getPathSegments().get(1);
			int page = HexUtil.parseIntOr(uri.getPathSegments().get(2), 0);
			String date = uri.getPathSegments().get(3);
			c = HomeTableDao.getInstance().queryCursorByDate(date, page, sortOrder, deviceid);
		} else if (match == 59) {
			// For codes 59, 61, 54, 55 and 60, segment 1 is the table name handed to HomeTableDao.
			// Segments 2 onward sit at the same indexes as in codes 8, 11, 4, 5 and 9.
			String tableName = uri.getPathSegments().get(1);
			String deviceid = uri.getPathSegments().get(2);
			String isTc = uri.getPathSegments().get(3);
			String Mac = uri.getPathSegments().get(4);
			int recordNeeded = HexUtil.parseIntOr(uri.getPathSegments().get(5), 0);
			boolean isDesc = "DESC".equals(sortOrder);
			c = HomeTableDao.getInstance().queryAfter(HexUtil.parseIntOr(deviceid, 0), HexUtil.parseLongOr(isTc, 0), HexUtil.parseLongOr(Mac, 0), isDesc, recordNeeded, tableName);
		} else if (match == 61) {
			String tableName = uri.getPathSegments().get(1);
			String deviceid = uri.getPathSegments().get(2);
			String Mac = uri.getPathSegments().get(3);
			int recordNeeded = HexUtil.parseIntOr(uri.getPathSegments().get(4), 0);
			boolean isDesc = "DESC".equals(sortOrder);
			c = HomeTableDao.getInstance().queryDatePaged(tableName, HexUtil.parseIntOr(deviceid, 0), Mac, isDesc, recordNeeded);
		} else if (match == 54) {
			String tableName = uri.getPathSegments().get(1);
			String id = uri.getPathSegments().get(2);
			c = HomeTableDao.getInstance().queryById(HexUtil.parseLongOr(id, 0), tableName);
		} else if (match == 55) {
			String tableName = uri.getPathSegments().get(1);
			String deviceid = uri.getPathSegments().get(2);
			String isfirst = uri.getPathSegments().get(3);
			String deviceStr = uri.getPathSegments().get(4);
			// Same trailing-character trim and split as code 5.
			String[] devices = TextUtils.split(deviceStr.substring(0, deviceStr.length() - 1), ",");
			c = HomeTableDao.getInstance().queryUpdated(HexUtil.parseLongOr(deviceid, 0), HexUtil.parseLongOr(isfirst, 0), devices, tableName);
		} else if (match == 56) {
			// No cursor is built for this code or the next four, so c stays null and the caller
			// receives null. The static family helpers discard that result.
			String tableName = uri.getPathSegments().get(1);
			HomeTableDao.getInstance().createTable(tableName);
		} else if (match == 57) {
			String tableName = uri.getPathSegments().get(1);
			HomeTableDao.getInstance().dropTable(tableName);
		} else if (match == 58) {
			String tableName = uri.getPathSegments().get(1);
			HomeTableDao.getInstance().clearTable(tableName);
		} else if (match == 62) {
			String tableName = uri.getPathSegments().get(1);
			HomeTableDao.getInstance().backupTable(tableName);
		} else if (match == 63) {
			String tableName = uri.getPathSegments().get(1);
			HomeTableDao.getInstance().restoreTable(tableName);
		} else if (match == 60) { //根据时间区间查询数据
			// The segments are the device id, the end date and the record count. The end date
			// stays a string.
			String tableName = uri.getPathSegments().get(1);
			String deviceId = uri.getPathSegments().get(2);
			String endDate = uri.getPathSegments().get(3);
			int recordNeeded = HexUtil.parseIntOr(uri.getPathSegments().get(4), 0);
			c = HomeTableDao.getInstance().queryByDateRange(deviceId, endDate, recordNeeded, tableName);
		} else if (match == 101) {
			// The Hulk branches return directly and pass projection, selection and sort order to
			// the table unchanged. These two branches are the only ones that use projection.
			return HulkDataTable.getInstance().query(projection, selection, selectionArgs, sortOrder);
		} else if (match == 102) {
			// Segment 2 is the device id and segment 3 the date, both left as strings.
			String deviceId = uri.getPathSegments().get(2);
			String date = uri.getPathSegments().get(3);
			return HulkDataTable.getInstance().queryDateRange(deviceId, date);
		} else if (match == 103) {
			return HulkInfoTable.getInstance().query(projection, selection, selectionArgs, sortOrder);
		} else {
			// The message carries the URI and the match code, which is -1 when nothing matched.
			throw new IllegalArgumentException("unsupported query for "
					+ uri.toString() + " " + match);
		}

		return c;
	}

	/**
	 * Returning null declares no MIME type for any URI.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * The preference codes write the pair taken from ContentValues and return the request URI
	 * unchanged. The two Hulk codes return the URI with the new row id appended, so id 42 on
	 * hulkHUri gives hulk/h/42 under the base. Codes that only query supports, such as the record
	 * and family ones, throw here.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = uriMatcher.match(uri);
		// Codes 30 to 39 take both key and value from ContentValues, and the path only selects the
		// typed store. getAsInteger, getAsLong, getAsFloat and getAsBoolean return null when the
		// value is missing or cannot be converted.
		if (match == 30) {
			PreferenceStore.putString(values.getAsString("key"),
					values.getAsString("value"));
		} else if (match == 31) {
			PreferenceStore.putInt(values.getAsString("key"),
					values.getAsInteger("value"));
		} else if (match == 32) {
			PreferenceStore.putLong(values.getAsString("key"),
					values.getAsLong("value"));
		} else if (match == 33) {
			PreferenceStore.putFloat(values.getAsString("key"),
					values.getAsFloat("value"));
		} else if (match == 34) {
			PreferenceStore.putBoolean(values.getAsString("key"),
					values.getAsBoolean("value"));
		} else if (match == 35) {
			PrefStore.putString(values.getAsString("key"),
					values.getAsString("value"));
		} else if (match == 36) {
			PrefStore.putInt(values.getAsString("key"),
					values.getAsInteger("value"));
		} else if (match == 37) {
			PrefStore.putLong(values.getAsString("key"),
					values.getAsLong("value"));
		} else if (match == 38) {
			PrefStore.putFloat(values.getAsString("key"),
					values.getAsFloat("value"));
		} else if (match == 39) {
			PrefStore.putBoolean(values.getAsString("key"),
					values.getAsBoolean("value"));
		} else if (match == 101) {
			long id = HulkDataTable.getInstance().insert(values);
			return Uri.withAppendedPath(uri, String.valueOf(id));
		} else if (match == 103) {
			long id = HulkInfoTable.getInstance().insert(values);
			return Uri.withAppendedPath(uri, String.valueOf(id));
		} else {
			throw new IllegalArgumentException("unsupported insert for "
					+ uri.toString() + " " + match);
		}
		// Returned for all ten preference codes, since no table row is written and there is no id
		// to append.
		return uri;
	}

	/**
	 * Only code 7, a home record identified by time, and code 103 delete anything. The selection
	 * arguments are used only for code 103.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = uriMatcher.match(uri);
		int result = 0;
		if (match == 7) {
			String time = uri.getPathSegments().get(2);
			// Long.valueOf is used here rather than the HexUtil helpers. A digit string longer
			// than a long can hold therefore throws NumberFormatException instead of being
			// converted.
			long refTime = Long.valueOf(time);
			result = CursorReader.getInstance().deleteById(refTime);
		} else if (match == 103) {
			result = HulkInfoTable.getInstance().delete(selection, selectionArgs);
		} else {
			throw new IllegalArgumentException("unsupported delete for "
					+ uri.toString() + " " + match);
		}
		return result;
	}

	/**
	 * Code 4 updates one record found by its time, codes 30 to 39 behave exactly like insert, and
	 * the Hulk codes return the row count from their tables.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int match = uriMatcher.match(uri);
		// Starts at 1 so that the preference writes, which report no count, return 1.
		int result = 1;
		if (match == 4) { //使用时间来标识一条运动睡眠记录用以添加收藏
			String start = uri.getPathSegments().get(2);
			long refTime = HexUtil.parseLongOr(start, 0);
			// A time that converts to 0 or less returns -1 without touching the database, and no
			// observers are notified.
			if (refTime > 0) {
				result = CursorReader.updateById(database, refTime, values);
				if (result > 0) {
					//更新成功后通知收藏和日期数据的监听者
					this.getContext().getContentResolver()
							.notifyChange(homeFavUri, null);
					this.getContext().getContentResolver()
							.notifyChange(homeDUri, null);
				}
			} else {
				result = -1;
			}
		} else if (match == 30) {
			PreferenceStore.putString(values.getAsString("key"),
					values.getAsString("value"));
		} else if (match == 31) {
			PreferenceStore.putInt(values.getAsString("key"),
					values.getAsInteger("value"));
		} else if (match == 32) {
			PreferenceStore.putLong(values.getAsString("key"),
					values.getAsLong("value"));
		} else if (match == 33) {
			PreferenceStore.putFloat(values.getAsString("key"),
					values.getAsFloat("value"));
		} else if (match == 34) {
			PreferenceStore.putBoolean(values.getAsString("key"),
					values.getAsBoolean("value"));
		} else if (match == 35) {
			PrefStore.putString(values.getAsString("key"),
					values.getAsString("value"));
		} else if (match == 36) {
			PrefStore.putInt(values.getAsString("key"),
					values.getAsInteger("value"));
		} else if (match == 37) {
			PrefStore.putLong(values.getAsString("key"),
					values.getAsLong("value"));
		} else if (match == 38) {
			PrefStore.putFloat(values.getAsString("key"),
					values.getAsFloat("value"));
		} else if (match == 39) {
			PrefStore.putBoolean(values.getAsString("key"),
					values.getAsBoolean("value"));
		} else if (match == 101) {
			result = HulkDataTable.getInstance().update(values, selection, selectionArgs);
		} else if (match == 103) {
			result = HulkInfoTable.getInstance().update(values, selection, selectionArgs);
		} else {
			throw new IllegalArgumentException("unsupported update for "
					+ uri.toString() + " " + match);
		}
		return result;
	}

	/**
	 * When the current process is not the main one, the value goes straight into PreferenceStore.
	 * Otherwise it is sent as an insert on scspStringUri plus the key, which insert code 30 turns
	 * into the same PreferenceStore.putString in the provider's process. The key appears both in
	 * the path and in ContentValues because query reads the path while insert reads the values.
	 */
	public static void putScspString(String key, String value) {
		if (!LightApplication.isMainProcess()) {
			PreferenceStore.putString(key, value);
		} else {
			ContentResolver contentResolver = LightApplication.getInstance().getContentResolver();
			Uri uri = Uri.withAppendedPath(scspStringUri, key);
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("value", value);
			contentResolver.insert(uri, values);
		}
	}

	/**
	 * In the main process this returns "" when the cursor is null or has no row, as after queryUri
	 * gives up. In the other process it returns whatever PreferenceStore.getString gives.
	 */
	public static String getScspString(String key) {
		String value = "";

		if (!LightApplication.isMainProcess()) {
			value = PreferenceStore.getString(key);
		} else {
			// Column 1 is "value" in the row built by makeRowCursor.
			Cursor c = queryUri(Uri.withAppendedPath(scspStringUri, key));
			if (c != null && c.moveToNext()) {
				value = c.getString(1);
				c.close();
			}
		}
		return value;
	}

	public static void putScspInt(String key, int value) {
		if (!LightApplication.isMainProcess()) {
			PreferenceStore.putInt(key, value);
		} else {
			ContentResolver contentResolver = LightApplication.getInstance().getContentResolver();
			Uri uri = Uri.withAppendedPath(scspIntUri, key);
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("value", value);
			contentResolver.insert(uri, values);
		}
	}

	/**
	 * The default travels as the "def" query parameter so that query code 31 can call the
	 * two-argument getInt with it. If the provider cannot be reached, the local defValue is
	 * returned instead. Example: getScspIntOr("k", 7) queries scsp/int/k?def=7.
	 */
	public static int getScspIntOr(String key, int defValue) {
		int value = defValue;

		if (!LightApplication.isMainProcess()) {
			value = PreferenceStore.getInt(key, defValue);
		} else {
			Cursor c = queryUri(Uri.withAppendedPath(scspIntUri, key).buildUpon()
					.appendQueryParameter("def", String.valueOf(defValue)).build());
			if (c != null && c.moveToNext()) {
				value = c.getInt(1);
				c.close();
			}
		}
		return value;
	}

	/**
	 * The default 0 also travels as def=0, so query code 31 calls the two-argument getInt rather
	 * than the one-argument form.
	 */
	public static int getScspInt(String key) {
		return getScspIntOr(key, 0);
	}

	public static void putScspLong(String key, long value) {
		if (!LightApplication.isMainProcess()) {
			PreferenceStore.putLong(key, value);
		} else {
			ContentResolver contentResolver = LightApplication.getInstance().getContentResolver();
			Uri uri = Uri.withAppendedPath(scspLongUri, key);
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("value", value);
			contentResolver.insert(uri, values);
		}
	}

	public static long getScspLong(String key) {
		long value = 0;

		if (!LightApplication.isMainProcess()) {
			value = PreferenceStore.getLong(key);
		} else {
			Cursor c = queryUri(Uri.withAppendedPath(scspLongUri, key));
			if (c != null && c.moveToNext()) {
				value = c.getLong(1);
				c.close();
			}
		}
		return value;
	}

	public static void putScspBoolean(String key, boolean value) {
		if (!LightApplication.isMainProcess()) {
			PreferenceStore.putBoolean(key, value);
		} else {
			ContentResolver contentResolver = LightApplication.getInstance().getContentResolver();
			Uri uri = Uri.withAppendedPath(scspBooleanUri, key);
			ContentValues values = new ContentValues();
			values.put("key", key);
			// ContentValues holds the Boolean object, which insert code 34 reads back with
			// getAsBoolean. Only the read direction goes through the 1/0 encoding.
			values.put("value", value);
			contentResolver.insert(uri, values);
		}
	}

	public static boolean getScspBoolean(String key) {
		boolean value = false;

		if (!LightApplication.isMainProcess()) {
			value = PreferenceStore.getBoolean(key);
		} else {
			Cursor c = queryUri(Uri.withAppendedPath(scspBooleanUri, key));
			if (c != null && c.moveToNext()) {
				// This reverses the 1/0 written by query code 34. Any other number reads as false,
				// as does a missing cursor.
				value = c.getInt(1) == 1;
				c.close();
			}
		}
		return value;
	}

	/**
	 * Stores any object as a scsp string: it is written with Java serialization, Base64-encoded
	 * and passed through putScspString, so it follows the same process routing. A null object is
	 * stored as "", which getObject reads back as null. This returns false only when serialization
	 * throws an IOException, such as NotSerializableException for an object or field that does not
	 * implement Serializable.
	 */
	public static <T> boolean putObject(String key, T object) {
		try {
			if (object == null)
				putScspString(key, "");
			else {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(object);
				// Flag 0 is Base64.DEFAULT, and getObject decodes with the same flag.
				putScspString(key, new String(Base64.encode(bos.toByteArray(),
						0)));
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns null when the stored string is empty, and also when decoding or deserialization
	 * throws, because every Exception is caught and only printed. The cast to T is unchecked, so
	 * an object of another type is not caught here and surfaces as ClassCastException where the
	 * caller uses it as T.
	 */
	public static <T> T getObject(String key) {
		T o = null;
		try {
			String objectExt = getScspString(key);
			// An empty string is also what putObject writes for null and what getScspString
			// returns when the provider gave no row, so all three cases come back as null.
			if (objectExt.length() != 0) {
				byte[] b = Base64.decode(objectExt, 0);
				ByteArrayInputStream bi = new ByteArrayInputStream(b);
				ObjectInputStream oi = new ObjectInputStream(bi);
				@SuppressWarnings("unchecked")
				T cast = (T) oi.readObject();
				o = cast;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return o;
	}

	// ////////////////////fcsp//////////////////////

	public static void putFcspString(String key, String value) {
		// The fcsp methods mirror the scsp ones but use PrefStore through codes 35 to 39.
		// PrefStore's read methods carry a "2" suffix, while its writers do not.
		if (!LightApplication.isMainProcess()) {
			PrefStore.putString(key, value);
		} else {
			ContentResolver contentResolver = LightApplication.getInstance().getContentResolver();
			Uri uri = Uri.withAppendedPath(fcspStringUri, key);
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("value", value);
			contentResolver.insert(uri, values);
		}
	}

	public static String getFcspString(String key) {
		String value = "";

		if (!LightApplication.isMainProcess()) {
			value = PrefStore.getString2(key);
		} else {
			Cursor c = queryUri(Uri.withAppendedPath(fcspStringUri, key));
			if (c != null && c.moveToNext()) {
				value = c.getString(1);
				c.close();
			}
		}
		return value;
	}

	public static void putFcspInt(String key, int value) {
		if (!LightApplication.isMainProcess()) {
			PrefStore.putInt(key, value);
		} else {
			ContentResolver contentResolver = LightApplication.getInstance().getContentResolver();
			Uri uri = Uri.withAppendedPath(fcspIntUri, key);
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("value", value);
			contentResolver.insert(uri, values);
		}
	}

	/**
	 * There is no variant that takes a default. In the main process this returns 0 when no row
	 * comes back, and the provider's code 36 calls getInt2 without a default.
	 */
	public static int getFcspInt(String key) {
		int value = 0;

		if (!LightApplication.isMainProcess()) {
			value = PrefStore.getInt2(key);
		} else {
			Cursor c = queryUri(Uri.withAppendedPath(fcspIntUri, key));
			if (c != null && c.moveToNext()) {
				value = c.getInt(1);
				c.close();
			}
		}
		return value;
	}

	public static void putFcspLong(String key, long value) {
		if (!LightApplication.isMainProcess()) {
			PrefStore.putLong(key, value);
		} else {
			ContentResolver contentResolver = LightApplication.getInstance().getContentResolver();
			Uri uri = Uri.withAppendedPath(fcspLongUri, key);
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("value", value);
			contentResolver.insert(uri, values);
		}
	}

	public static long getFcspLong(String key) {
		long value = 0;

		if (!LightApplication.isMainProcess()) {
			value = PrefStore.getLong2(key);
		} else {
			Cursor c = queryUri(Uri.withAppendedPath(fcspLongUri, key));
			if (c != null && c.moveToNext()) {
				value = c.getLong(1);
				c.close();
			}
		}
		return value;
	}

	public static void putFcspBoolean(String key, boolean value) {
		if (!LightApplication.isMainProcess()) {
			PrefStore.putBoolean(key, value);
		} else {
			ContentResolver contentResolver = LightApplication.getInstance().getContentResolver();
			Uri uri = Uri.withAppendedPath(fcspBooleanUri, key);
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("value", value);
			contentResolver.insert(uri, values);
		}
	}

	public static boolean getFcspBoolean(String key) {
		boolean value = false;

		if (!LightApplication.isMainProcess()) {
			value = PrefStore.getBoolean2(key);
		} else {

			Cursor c = queryUri(Uri.withAppendedPath(fcspBooleanUri, key));
			if (c != null && c.moveToNext()) {
				value = c.getInt(1) == 1;
				c.close();
			}
		}
		return value;
	}

	/**
	 * Builds a one-row cursor so that a single preference can be returned through
	 * ContentResolver.query. The value may be a String, a number or null, since MatrixCursor
	 * accepts any object per cell.
	 */
	public static Cursor makeRowCursor(String key, Object value) {
		MatrixCursor c = new MatrixCursor(columnNames);
		Object[] row = new Object[] { key, value };
		c.addRow(row);
		return c;
	}

	/**
	 * Tries the resolver query twice and returns null if both attempts throw, so callers fall back
	 * to their default values. Only the first exception is printed before ReportHelper.reportElq()
	 * is called; the second is dropped. A query that returns null without throwing is passed
	 * through unchanged.
	 */
	private static Cursor queryUri(Uri uri) {
		Cursor c = null;
		ContentResolver contentResolver = LightApplication.getInstance().getContentResolver();
		try {
			c = contentResolver.query(uri, null, null, null, null);
		} catch (Exception e) {
			try {
				// The retry repeats the identical call at once, with no delay or change.
				c = contentResolver.query(uri, null, null, null, null);
			} catch (Exception e1) {
				e.printStackTrace();
				ReportHelper.reportElq();
			}
		}
		return c;
	}
	
	/**
	 * Outside the main process this creates the table directly through HomeTableDao; inside it,
	 * this sends query code 56 and discards the null cursor. clearFamily, deleteFamily and
	 * backupFamily follow the same pattern with codes 58, 57 and 62.
	 */
	public static void createFamily(String tableName) {
		if (!LightApplication.isMainProcess()) {
			HomeTableDao.getInstance().createTable(tableName);
		} else {
			// tableName becomes one path segment. A name containing "/" adds segments, matches
			// nothing and makes the provider throw IllegalArgumentException.
			LightApplication.getInstance().getContentResolver().query(Uri.withAppendedPath(familyCreateUri, tableName), null, null, null, null);
		}	
	}
	
	public static void clearFamily(String tableName) {
		if (!LightApplication.isMainProcess()) {
			HomeTableDao.getInstance().clearTable(tableName);
		} else {
			LightApplication.getInstance().getContentResolver().query(Uri.withAppendedPath(familyClearUri, tableName), null, null, null, null);
		}	
		
	}
	
	public static void deleteFamily(String tableName) {
		if (!LightApplication.isMainProcess()) {
			HomeTableDao.getInstance().dropTable(tableName);
		} else {
			LightApplication.getInstance().getContentResolver().query(Uri.withAppendedPath(familyDeleteUri, tableName), null, null, null, null);
		}	
	}
	
	public static void backupFamily(String tableName) {
		if (!LightApplication.isMainProcess()) {
			HomeTableDao.getInstance().backupTable(tableName);
		} else {
			LightApplication.getInstance().getContentResolver().query(Uri.withAppendedPath(familyBackupUri, tableName), null, null, null, null);
		}		
	}

	/**
	 * Same routing as the other family helpers, using code 63, but with the isMainProcess test
	 * written the other way round.
	 */
	public static void restoreFamily(String tableName) {
		if (LightApplication.isMainProcess()) {
			LightApplication.getInstance().getContentResolver().query(Uri.withAppendedPath(familyRestoreUri, tableName), null, null, null, null);
		} else {
			HomeTableDao.getInstance().restoreTable(tableName);
		}
	}
}
