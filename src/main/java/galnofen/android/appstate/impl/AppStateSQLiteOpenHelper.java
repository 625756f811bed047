/*
 * Keeps app state in two SQLite tables of the same shape and moves entries between them as syncing
 * goes on. addJournals saves local changes into journal. removeJournalAndApplyAppState folds
 * confirmed changes into appstate. replaceAppState swaps in a whole state and clears the journal.
 * Reads go through read, which wraps each stored text, as stored, in a ValueHolder with the
 * encryptor, and then toJson, which asks each holder for getValue. Writes store the holder's value
 * field directly, so text passes between the database and holders in one form both ways.
 */
package galnofen.android.appstate.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import galnofen.android.appstate.AppStateException;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.services.Encryptor;
import galnofen.android.util.Conversion;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app state database. Table appstate holds each owner's state as last synced with the server
 * (by a backup or a restore); table journal holds the saved changes not synced yet, a null value
 * standing for a removed name. Values are kept as their ValueHolder holds them, encrypted.
 */
public class AppStateSQLiteOpenHelper extends SQLiteOpenHelper {

	private static final Logger log = new Logger(AppStateSQLiteOpenHelper.class);

	private static final String TABLE_APPSTATE = "appstate";
	private static final String TABLE_JOURNAL = "journal";
	private static final String OWNER = "owner";
	private static final String KEY = "key";
	private static final String VALUE = "value";
	private static final String WHERE_OWNER = OWNER + " = ?";
	/**
	 * Matches at most one row, since owner and key together form the primary key; its arguments go
	 * owner first, then key.
	 */
	private static final String WHERE_KEY = OWNER + " = ? AND " + KEY + " = ?";
	/**
	 * Columns are created in the order owner, key, value; one row per owner and name.
	 */
	private static final String DATABASE_CREATE = "create table %s ( %s text not null, %s text not null, %s text, primary key (%s, %s) );";

	private final Encryptor encryptor;

	public AppStateSQLiteOpenHelper(GalnofenContext context, Encryptor encryptor) {
		// One database file per app package, at schema version 1.
		super(context.getContext(), "GalnofenAppState-" + context.getPackageName() + ".db", null, 1);
		this.encryptor = encryptor;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Six format arguments: the table name, the three columns, then owner and key again for
		// the composite primary key. Both tables share this layout, so a row can move from journal
		// to appstate unchanged.
		db.execSQL(String.format(DATABASE_CREATE, TABLE_APPSTATE, OWNER, KEY, VALUE, OWNER, KEY));
		db.execSQL(String.format(DATABASE_CREATE, TABLE_JOURNAL, OWNER, KEY, VALUE, OWNER, KEY));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades only log. The existing tables are kept as they are.
		log.d("Upgrading database from version " + oldVersion + " to " + newVersion + ".");
	}

	/**
	 * Queries the table with the given where clause and its ? arguments, and returns rows keyed by
	 * (owner, key) in cursor order, which LinkedHashMap preserves. No rows gives an empty map,
	 * never null. The cursor is closed even if building a ValueHolder throws.
	 */
	private LinkedHashMap<Key, ValueHolder> read(SQLiteDatabase db, String table, String where, String... args) {
		LinkedHashMap<Key, ValueHolder> values = new LinkedHashMap<Key, ValueHolder>();
		Cursor cursor = db.query(table, new String[] { OWNER, KEY, VALUE }, where, args, null, null, null);
		try {
			while (cursor.moveToNext()) {
				// Indexes 0 to 2 follow the projection order passed to query, not the column order
				// of the table definition.
				values.put(new Key(cursor.getString(0), cursor.getString(1)), new ValueHolder(cursor.getString(2), encryptor, true));
			}
		} finally {
			cursor.close();
		}
		return values;
	}

	/**
	 * Names and values as JSON, a removed name as JSON null; null when there is no entry.
	 */
	private JSONObject toJson(Map<Key, ValueHolder> values) {
		if (values.isEmpty()) {
			return null;
		}
		JSONObject json = new JSONObject();
		for (Map.Entry<Key, ValueHolder> entry : values.entrySet()) {
			String value = entry.getValue().getValue();
			try {
				// Only the name becomes the JSON key and the owner is dropped, which is sound
				// because every caller reads a single owner through WHERE_OWNER. A null name makes
				// put throw; that entry is logged and skipped while the rest still go in.
				json.put(entry.getKey().getKey(), value == null ? JSONObject.NULL : value);
			} catch (Exception e) {
				log.d(e);
			}
		}
		return json;
	}

	private void write(SQLiteDatabase db, String table, Key key, ValueHolder holder) {
		ContentValues cv = new ContentValues();
		cv.put(OWNER, key.getOwner());
		cv.put(KEY, key.getKey());
		// Stores the holder's raw value field rather than getValue(). A null field stores SQL
		// NULL, which the value column allows since it has no not-null constraint.
		cv.put(VALUE, holder.value);
		// CONFLICT_REPLACE makes this an upsert on (owner, key). A second write for the same name
		// replaces the row, so each table holds one row per name with the latest value.
		db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The owner's state as last synced, or null when it has none.
	 */
	public JSONObject getAppState(String owner) {
		return toJson(read(getReadableDatabase(), TABLE_APPSTATE, WHERE_OWNER, owner));
	}

	/**
	 * The owner's saved changes not synced yet, or null when it has none.
	 */
	public JSONObject getJournals(String owner) {
		return toJson(read(getReadableDatabase(), TABLE_JOURNAL, WHERE_OWNER, owner));
	}

	/**
	 * The owner's saved values: the synced state with the saved changes on top, removed names
	 * holding null.
	 */
	public Map<Key, ValueHolder> getValues(String owner) {
		// Journal rows are put in after appstate rows, so for an equal Key the unsynced value
		// wins. putAll keeps a replaced key in its earlier position and appends new names at the
		// end.
		Map<Key, ValueHolder> values = read(getReadableDatabase(), TABLE_APPSTATE, WHERE_OWNER, owner);
		values.putAll(read(getReadableDatabase(), TABLE_JOURNAL, WHERE_OWNER, owner));
		return values;
	}

	/**
	 * The checksum of the owner's state as last synced, which is the server's checksum of the
	 * owner's state unless another device changed it since: the MD5, in hex, of the JSON text of
	 * [name, value, ...] in name order.
	 */
	public String getLastBackupChecksum(String owner) {
		// With no synced state, names stays empty and the hash is taken of "[]". Sorting makes the
		// result independent of JSONObject key order. Example: a state of {b:"2", a:"1"} gives
		// names [a, b] and the text ["a","1","b","2"], which is hashed.
		JSONObject state = getAppState(owner);
		List<String> names = new ArrayList<String>();
		if (state != null) {
			for (Iterator<String> i = state.keys(); i.hasNext();) {
				names.add(i.next());
			}
		}
		Collections.sort(names);
		JSONArray pairs = new JSONArray();
		for (String name : names) {
			// state is non-null here, because names can only be non-empty when state was.
			pairs.put(name).put(state.optString(name));
		}
		return Conversion.hash(pairs.toString(), "MD5");
	}

	/**
	 * Saves changes: each becomes the owner's journal entry for its name.
	 */
	public void addJournals(List<Journal> journals) throws AppStateException {
		// All writes share one transaction. An SQLException on any row rolls back the whole batch
		// and surfaces as AppStateException. Any other exception also ends the transaction without
		// setTransactionSuccessful, so nothing is committed, but it escapes unwrapped.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (Journal journal : journals) {
				// Two journals for the same name in one list leave the later value, because write
				// replaces the row.
				write(db, TABLE_JOURNAL, journal.getKey(), journal.getValue());
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			throw new AppStateException(e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Puts the given state in place of the owner's synced state and drops its unsynced changes.
	 */
	public boolean replaceAppState(String owner, Map<Key, ValueHolder> state) throws AppStateException {
		// Deleting and inserting inside one transaction means a failed write leaves the old state
		// and journal intact. The map's keys, not the owner argument, decide which owner each row
		// is written under; only this owner's rows are cleared first. The method returns true or
		// throws, never false.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(TABLE_APPSTATE, WHERE_OWNER, new String[] { owner });
			db.delete(TABLE_JOURNAL, WHERE_OWNER, new String[] { owner });
			for (Map.Entry<Key, ValueHolder> entry : state.entrySet()) {
				write(db, TABLE_APPSTATE, entry.getKey(), entry.getValue());
			}
			db.setTransactionSuccessful();
			return true;
		} catch (SQLException e) {
			throw new AppStateException(e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Runs without an explicit transaction; it returns true or throws AppStateException, never
	 * false.
	 */
	public boolean clearJournal(String owner) throws AppStateException {
		try {
			getWritableDatabase().delete(TABLE_JOURNAL, WHERE_OWNER, new String[] { owner });
			return true;
		} catch (SQLException e) {
			throw new AppStateException(e);
		}
	}

	/**
	 * Applies synced changes to the synced state, a null value removing the name, and drops the
	 * journal entries they synced. An entry saved again with another value since stays unsynced.
	 */
	public boolean removeJournalAndApplyAppState(List<Journal> journals) throws AppStateException {
		// Journals are applied in list order within one transaction. After appstate is updated,
		// the current journal row for that name is read back and deleted only if its getValue
		// still equals the value being applied. Example: syncing score=5 while the journal now
		// holds score=7 writes 5 to appstate and keeps the score=7 row for the next backup.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (Journal journal : journals) {
				Key key = journal.getKey();
				String[] args = new String[] { key.getOwner(), key.getKey() };
				String value = journal.getValue().getValue();
				// A null value means removal, so the appstate row is deleted rather than stored as
				// NULL.
				if (value == null) {
					db.delete(TABLE_APPSTATE, WHERE_KEY, args);
				} else {
					write(db, TABLE_APPSTATE, key, journal.getValue());
				}
				// The row is read on the same database inside the transaction, and get(key) finds
				// it because Key equality compares owner and name.
				ValueHolder saved = read(db, TABLE_JOURNAL, WHERE_KEY, args).get(key);
				// A null value matches only a journal row whose value is also null; no row at all
				// means there is nothing to drop.
				if (saved != null && (value == null ? saved.getValue() == null : value.equals(saved.getValue()))) {
					db.delete(TABLE_JOURNAL, WHERE_KEY, args);
				}
			}
			db.setTransactionSuccessful();
			return true;
		} catch (SQLException e) {
			throw new AppStateException(e);
		} finally {
			db.endTransaction();
		}
	}
}
