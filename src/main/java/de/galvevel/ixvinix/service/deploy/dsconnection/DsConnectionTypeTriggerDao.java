/*
 * Reads and writes the rows of vv_ixvinix_database_type_trigger, each pairing a database type id
 * and a trigger name with a statement set name. load returns all rows as DsConnectionTypeTrigger
 * objects, ordered by type id and then by trigger name, and turns SQL NULLs into Java nulls
 * through the two private helpers. save either appends the given triggers, or first deletes every
 * row not in the list and then inserts all of them. It reports each SQL text to the
 * DeploymentEventConsumer. Both methods work on the caller's connection and never commit or close
 * it.
 */
package de.galvevel.ixvinix.service.deploy.dsconnection;

import de.galvevel.ixvinix.deployment.event.DeploymentEventConsumer;
import de.galvevel.ixvinix.repository.dsconnection.DsConnectionTypeTrigger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * <p>
 * Loads/saves a collection of DsConnectionTypeTrigger
 * </p>
 */
@Service
public class DsConnectionTypeTriggerDao {

    /**
     * <p>
     * Loads a collection of DsConnectionTypeTrigger from the database
     * </p>
     *
     * @param dbConnection a database connection
     * @return a List of DsConnectionTypeTrigger
     * @throws Exception
     */
    public List<DsConnectionTypeTrigger> load(Connection dbConnection) throws Exception {
        final List<DsConnectionTypeTrigger> typeTriggers = new ArrayList<>();
        try (
                PreparedStatement stmnt = dbConnection
                        .prepareStatement("SELECT database_type_id, trigger_name, statement_set_name "
                                + "FROM vv_ixvinix_database_type_trigger " + "ORDER BY database_type_id, trigger_name");
                ResultSet resultSet = stmnt.executeQuery()) {
            // Each row becomes one trigger object, and an empty table gives an empty list.
            while (resultSet.next()) {
                final Long databaseTypeId = getResultSetLong(resultSet, "database_type_id");
                final String triggerName = getResultSetString(resultSet, "trigger_name");
                final String statementSetName = getResultSetString(resultSet, "statement_set_name");

                typeTriggers.add(new DsConnectionTypeTrigger(databaseTypeId, triggerName, statementSetName));
            }
        }
        return typeTriggers;
    }

    /**
     * <p>
     * saves a List of DsConnectionTypeTriggers to database
     * </p>
     *
     * @param dbConnection
     * @param dsDbTypeTriggers
     * @param connectionsEventConsumer
     * @throws Exception
     */
    public void save(Connection dbConnection, List<DsConnectionTypeTrigger> dsDbTypeTriggers, boolean append,
                     DeploymentEventConsumer connectionsEventConsumer) throws Exception {
        // A null list skips both the delete and the insert, so the table is left as it is. When
        // not appending, an empty list removes every row.
        if (dsDbTypeTriggers != null) {

            if (!append) {
                connectionsEventConsumer.logEvent("Delete all from table " + "except those which are in connectionTypeTriggers");

                try (Statement delStmt = dbConnection.createStatement()) {
                    final StringBuilder inClause = new StringBuilder();
                    for (DsConnectionTypeTrigger dsDbTypeTrigger : dsDbTypeTriggers) {
                        final Long databaseTypeId = dsDbTypeTrigger.getDatabaseTypeId();
                        final String triggerName = dsDbTypeTrigger.getTriggerName();
                        // quotes in the name are doubled so the literal stays closed
                        inClause.append(" AND NOT (database_type_id = ").append(databaseTypeId).append(" AND trigger_name = '")
                                .append(String.valueOf(triggerName).replace("'", "''")).append("')");
                    }

                    // Each listed trigger adds one NOT clause, so only the listed (type id, name)
                    // pairs survive. With (3,'a') and (4,'b') the condition is "WHERE 1=1 AND NOT
                    // (database_type_id = 3 AND trigger_name = 'a') AND NOT (database_type_id = 4
                    // AND trigger_name = 'b')". With no triggers it is just "WHERE 1=1", which
                    // deletes all rows.
                    final String delSql = "DELETE FROM vv_ixvinix_database_type_trigger " + "WHERE 1=1" + inClause;
                    delStmt.execute(delSql);
                    // The delete text is reported only after it has run without throwing.
                    connectionsEventConsumer.commandEvent(delSql);
                }
            }

            final String insertDatabaseTypeTrigger = "  INSERT INTO "
                    + "vv_ixvinix_database_type_trigger(database_type_id, "
                    + "trigger_name, statement_set_name) VALUES(?,?,?)\n";
            // The insert text is reported once, with its placeholders, not once per row.
            connectionsEventConsumer.commandEvent(insertDatabaseTypeTrigger);
            try (PreparedStatement insStmt = dbConnection.prepareStatement(insertDatabaseTypeTrigger)) {
                for (DsConnectionTypeTrigger entry : dsDbTypeTriggers) {
                    // setLong unboxes the id, so a trigger with a null database type id throws
                    // NullPointerException here.
                    insStmt.setLong(1, entry.getDatabaseTypeId());
                    insStmt.setString(2, entry.getTriggerName());
                    insStmt.setString(3, entry.getStatementSetName());
                    insStmt.executeUpdate();
                }
            }
        }
    }

    /**
     * getLong yields 0 for SQL NULL, so wasNull tells a stored 0 from a missing value: NULL comes
     * back as null, and 0 comes back as 0L.
     */
    private Long getResultSetLong(ResultSet resultset, String colName) throws SQLException {
        final long v = resultset.getLong(colName);
        if (resultset.wasNull()) {
            return null;
        }
        return v;
    }

    /**
     * Applies the same wasNull rule as the Long helper, so both helpers map SQL NULL to null.
     */
    private String getResultSetString(ResultSet resultset, String colName) throws SQLException {
        final String v = resultset.getString(colName);
        if (resultset.wasNull()) {
            return null;
        }
        return v;
    }
}
