package de.galvevel.ixvinix.service.deploy;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import org.springframework.stereotype.Service;

import de.ixvinix.dsproxy.DsProxyConnection;

/**
 * Keeps the deployed version of each object in a version table of the target database. Reading
 * never writes: a missing table is created by setVersion only, so a dry run leaves the target
 * untouched.
 */
@Service
public class DeploymentVersionTableService {

	public static final String VERSION_TABLE = "ixvinix_deployment_version";

	/**
	 * The table has no key constraint; setVersion keeps one row per key by updating before it
	 * inserts.
	 */
	private static final String CREATE_SQL = "CREATE TABLE " + VERSION_TABLE + " (object_type VARCHAR(30), object_schema VARCHAR(128), "
			+ "object_name VARCHAR(128), object_version VARCHAR(100))";
	private static final String KEY = " WHERE object_type = ? AND object_schema = ? AND object_name = ?";
	private static final String SELECT_SQL = "SELECT object_version FROM " + VERSION_TABLE + KEY;
	private static final String UPDATE_SQL = "UPDATE " + VERSION_TABLE + " SET object_version = ?" + KEY;
	/**
	 * object_version comes first, as in UPDATE_SQL, so bind fills the key from index 2 in both
	 * statements.
	 */
	private static final String INSERT_SQL = "INSERT INTO " + VERSION_TABLE + " (object_version, object_type, object_schema, object_name) "
			+ "VALUES (?, ?, ?, ?)";

	/** The deployed version, or null when none is recorded or the version table does not exist yet. */
	public String getVersion(DsProxyConnection connection, String type, String schema, String table) throws SQLException {
		// A query on a missing table would fail, so a target that was never deployed to answers
		// null.
		if (!versionTableExists(connection))
			return null;
		try (PreparedStatement ps = connection.prepareStatement(SELECT_SQL)) {
			bind(ps, 1, type, schema, table);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	public void setVersion(DsProxyConnection connection, String type, String schema, String table, String version) throws SQLException {
		if (!versionTableExists(connection)) {
			try (Statement st = connection.createStatement()) {
				st.execute(CREATE_SQL);
			}
		}
		try (PreparedStatement upd = connection.prepareStatement(UPDATE_SQL)) {
			upd.setString(1, version);
			bind(upd, 2, type, schema, table);
			// A matched row is overwritten. No match means the key is new, and it gets inserted.
			if (upd.executeUpdate() > 0)
				return;
		}
		try (PreparedStatement ins = connection.prepareStatement(INSERT_SQL)) {
			ins.setString(1, version);
			bind(ins, 2, type, schema, table);
			ins.executeUpdate();
		}
	}

	/** An object without type is kept under the empty type, so that it is found again. */
	private static void bind(PreparedStatement ps, int first, String type, String schema, String table) throws SQLException {
		ps.setString(first, Objects.toString(type, ""));
		// Schema and table are bound as given. A null never matches, because "= NULL" is not true
		// in SQL.
		ps.setString(first + 1, schema);
		ps.setString(first + 2, table);
	}

	private static boolean versionTableExists(DsProxyConnection connection) throws SQLException {
		// Only the connection's current schema is searched. The name goes in the stored case: on a
		// database that stores upper case, ixvinix_deployment_version is looked up as
		// IXVINIX_DEPLOYMENT_VERSION.
		try (ResultSet rs = connection.getMetaData().getTables(null, connection.getSchema(), connection.identifierToMetadata(VERSION_TABLE), null)) {
			return rs.next();
		}
	}
}
