package de.ixvinix.dsproxy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.h2.api.Trigger;

/**
 * INSTEAD OF trigger of the vv_ views: a write closes the current version of the row's key in the
 * tv_ table (valid_to = now) and writes a new version from now on; a delete writes a version with
 * delete flag 'Y'. The key is the tv_ table's primary key without sqdv_valid_from_dt. Also holds
 * the static methods behind the schema's aliases.
 */
public class Versioning implements Trigger {

	/**
	 * valid_to of the open version. The views count a version as valid while valid_to > now.
	 */
	private static final Timestamp END = Timestamp.valueOf("9999-12-31 00:00:00");

	private String table;
	private List<String> columns = new ArrayList<>();
	private List<Integer> key = new ArrayList<>();

	/** RIGHT_NOW() */
	public static Timestamp rightNow() {
		return Timestamp.from(Instant.now());
	}

	/** TRUNC_DATE(ts): the start of the day of ts. */
	public static Timestamp truncDate(Timestamp ts) {
		return ts == null ? null : Timestamp.valueOf(ts.toLocalDateTime().toLocalDate().atStartOfDay());
	}

	/**
	 * VERSIONED('x', 'k1, k2'): adds the sqdv_ columns and the primary key (k1, k2,
	 * sqdv_valid_from_dt) to tv_x unless it has them, and (re)creates the views vv_x (valid now,
	 * not deleted) and vd_x (valid now, deleted) and the trigger on vv_x. Call it again after
	 * altering tv_x.
	 */
	public static void versioned(Connection c, String name, String key) throws SQLException {
		// Shared by both views, which differ only in the delete flag.
		String w = " AS SELECT * FROM tv_" + name + " WHERE sqdv_valid_from_dt <= RIGHT_NOW() AND sqdv_valid_to_dt > RIGHT_NOW() AND sqdv_delete_flag = ";
		// The columns are added only if SQDV_DELETE_FLAG is missing. Views and trigger are rebuilt
		// on every call.
		try (Statement s = c.createStatement(); ResultSet rs = c.getMetaData().getColumns(null, null, ("TV_" + name).toUpperCase(), "SQDV_DELETE_FLAG")) {
			if (!rs.next()) {
				// Key columns must be NOT NULL before they can join the primary key.
				for (String k : key.split(",")) {
					s.execute("ALTER TABLE tv_" + name + " ALTER COLUMN " + k + " SET NOT NULL");
				}
				// Existing rows get valid_from 1900 and valid_to END, so they are current at once.
				s.execute("ALTER TABLE tv_" + name + " ADD (sqdv_valid_from_dt TIMESTAMP DEFAULT TIMESTAMP '1900-01-01 00:00:00' NOT NULL, sqdv_valid_to_dt TIMESTAMP DEFAULT TIMESTAMP '"
				        + END + "' NOT NULL, sqdv_delete_flag CHAR(1) DEFAULT 'N' NOT NULL, PRIMARY KEY (" + key + ", sqdv_valid_from_dt))");
			}
			// init reads the tv_ columns when the trigger is created, so the trigger is recreated
			// after the views.
			s.execute("DROP TRIGGER IF EXISTS tr_" + name);
			s.execute("CREATE OR REPLACE VIEW vv_" + name + w + "'N'");
			s.execute("CREATE OR REPLACE VIEW vd_" + name + w + "'Y'");
			s.execute("CREATE TRIGGER tr_" + name + " INSTEAD OF INSERT, UPDATE, DELETE ON vv_" + name + " FOR EACH ROW CALL '" + Versioning.class.getName() + "'");
		}
	}

	@Override
	public void init(Connection c, String schema, String trigger, String view, boolean before, int type) throws SQLException {
		// Drops "VV_": VV_FOLDER gives TV_FOLDER.
		String tv = "TV_" + view.substring(3);
		table = '"' + schema + "\".\"" + tv + '"';
		try (ResultSet rs = c.getMetaData().getColumns(null, schema, tv, null)) {
			while (rs.next()) {
				columns.add(rs.getString("COLUMN_NAME"));
			}
		}
		try (ResultSet rs = c.getMetaData().getPrimaryKeys(null, schema, tv)) {
			while (rs.next()) {
				// The key is held as positions in the row arrays. The metadata lists columns in
				// ordinal order, which is the order of the SELECT * view.
				if (!rs.getString("COLUMN_NAME").equals("SQDV_VALID_FROM_DT")) {
					key.add(columns.indexOf(rs.getString("COLUMN_NAME")));
				}
			}
		}
	}

	@Override
	public void fire(Connection c, Object[] oldRow, Object[] newRow) throws SQLException {
		Timestamp now = rightNow();
		// Cloned so the sqdv_ values below do not change the arrays H2 passes in.
		Object[] row = (newRow == null ? oldRow : newRow).clone();
		String where = "";
		for (int k : key) {
			where += " AND \"" + columns.get(k) + "\" = ?";
		}
		// Both keys are closed, so an update that changes the key ends the versions of the old key
		// and of the new one.
		for (Object[] r : new Object[][] { oldRow, newRow }) {
			if (r != null) {
				// A version begun at this very instant is replaced instead of closed.
				run(c, "DELETE FROM " + table + " WHERE sqdv_valid_from_dt >= ?" + where, r, now);
				// Ends at now every version still valid after now.
				run(c, "UPDATE " + table + " SET sqdv_valid_to_dt = ? WHERE sqdv_valid_to_dt > ?" + where, r, now, now);
			}
		}
		row[columns.indexOf("SQDV_VALID_FROM_DT")] = now;
		row[columns.indexOf("SQDV_VALID_TO_DT")] = END;
		// A delete stores the old values with flag 'Y', which is what vd_ shows.
		row[columns.indexOf("SQDV_DELETE_FLAG")] = newRow == null ? "Y" : "N";
		// No column list, so row must hold every tv_ column in table order.
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES (" + "?,".repeat(row.length - 1) + "?)")) {
			for (int i = 0; i < row.length; i++) {
				ps.setObject(i + 1, row[i]);
			}
			ps.execute();
		}
	}

	private void run(Connection c, String sql, Object[] row, Object... front) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			int i = 0;
			for (Object o : front) {
				// The front values come first, then the key values in the order of the where
				// clause built in fire.
				ps.setObject(++i, o);
			}
			for (int k : key) {
				ps.setObject(++i, row[k]);
			}
			ps.execute();
		}
	}
}
