package de.galvevel.ixvinix.service.deploy;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import de.galvevel.ixvinix.deployment.BaseDeployer;
import de.galvevel.ixvinix.deployment.event.DeploymentEventConsumer;
import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.entity.deployment.DeploymentDataEntry;
import de.ixvinix.entity.deployment.DeploymentEntity;

/**
 * Brings a deployment entity into its target database: its table is created, or given the columns
 * it lacks, and its rows are replaced by the entity's current data entries.
 */
public class DeploymentController {

	private final DeploymentEventConsumer deploymentEventConsumer;

	public DeploymentController(DeploymentEventConsumer deploymentEventConsumer) {
		this.deploymentEventConsumer = deploymentEventConsumer;
	}

	/** The new version, or null when nothing was deployed because the deployed version is the current one. */
	public String deployDeploymentEntity(BaseDeployer deployer, String deployedVersion, DeploymentEntity deploymentEntity) throws SQLException {
		DeploymentEntity.DeploymentState current = deploymentEntity.getCurrent();
		// Objects.equals also counts two null versions as already deployed.
		if (Objects.equals(current.getVersion(), deployedVersion)) {
			deploymentEventConsumer.logEvent("Version " + deployedVersion + " is deployed already.");
			return null;
		}
		DsProxyConnection connection = deployer.getConnection();
		DeploymentEntity.DeploymentObject object = deploymentEntity.getObject();
		String table = qualifiedName(connection, object);
		Map<String, String> columns = current.getColumns() == null ? Map.of() : current.getColumns();

		Set<String> existingColumns = new HashSet<>();
		// Metadata is searched with the name as the database stores it. An identifier compared in
		// another case would find no columns.
		String tableName = connection.identifierToMetadata(object.getName());
		try (ResultSet rs = connection.getMetaData().getColumns(null, connection.identifierToMetadata(object.getSchema()), tableName, null)) {
			while (rs.next()) {
				// the name is a pattern in which '_' matches any character
				if (tableName.equals(rs.getString("TABLE_NAME")))
					existingColumns.add(rs.getString("COLUMN_NAME"));
			}
		}

		// No columns found means the table does not exist. A new table starts empty, so no DELETE
		// is needed.
		if (existingColumns.isEmpty()) {
			List<String> definitions = new ArrayList<>();
			for (Map.Entry<String, String> column : columns.entrySet())
				definitions.add(quote(connection, column.getKey()) + " " + column.getValue());
			deployer.execute("CREATE TABLE " + table + " (" + String.join(", ", definitions) + ")");
		} else {
			// Columns are only added. Existing columns are never dropped or retyped, and columns
			// missing from the map are kept.
			for (Map.Entry<String, String> column : columns.entrySet()) {
				if (!existingColumns.contains(connection.identifierToMetadata(column.getKey())))
					deployer.execute("ALTER TABLE " + table + " ADD " + quote(connection, column.getKey()) + " " + column.getValue());
			}
			// The rows are deleted after the columns are added, and then filled again from the
			// data entries. This replaces all rows.
			deployer.execute("DELETE FROM " + table);
		}

		if (current.getData() != null) {
			for (DeploymentDataEntry entry : current.getData()) {
				// an entry without object name belongs to the entity's own table
				DeploymentEntity.DeploymentObject target = entry.getObject();
				String into = target == null || target.getName() == null ? table : qualifiedName(connection, target);
				List<String> names = new ArrayList<>();
				// Names and values come from the same map, so each value lands in its own
				// placeholder. Values are bound as parameters and never put into the SQL text.
				for (String column : entry.getValues().keySet())
					names.add(quote(connection, column));
				deployer.execute("INSERT INTO " + into + " (" + String.join(", ", names) + ") VALUES ("
						+ String.join(", ", Collections.nCopies(names.size(), "?")) + ")", entry.getValues().values().toArray());
			}
		}
		return current.getVersion();
	}

	private static String qualifiedName(DsProxyConnection connection, DeploymentEntity.DeploymentObject object) throws SQLException {
		String name = quote(connection, object.getName());
		// A name without schema stays unqualified and resolves in the connection's default schema.
		return object.getSchema() == null ? name : quote(connection, object.getSchema()) + "." + name;
	}

	/** The identifier as the database stores it, quoted, so it names exactly what the metadata shows. */
	private static String quote(DsProxyConnection connection, String identifier) throws SQLException {
		// Embedded quotes are doubled, so a"b becomes "a""b".
		return "\"" + connection.identifierToMetadata(identifier).replace("\"", "\"\"") + "\"";
	}
}
