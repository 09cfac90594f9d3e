/*
 * Reads and writes vv_ixvinix_statement_set, where each row is one statement of a named set,
 * placed by its sorting number. load returns the rows ordered by set name and then by sorting, so
 * the entries of one set come out together in ascending sorting. save can first delete every row
 * whose (name, sorting) pair is not in the given list, and then inserts every given entry,
 * reporting the SQL text to the DeploymentEventConsumer. Nulls read from the database become Java
 * nulls through the private helpers, and a null statement or description is written back as SQL
 * NULL.
 */
package de.galvevel.ixvinix.service.deploy.dsconnection;

import de.galvevel.ixvinix.deployment.event.DeploymentEventConsumer;
import de.galvevel.ixvinix.repository.dsconnection.DsStatementSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * <p>
 * Loads/saves a collection of DsStatementSets from/to database
 * </p>
 */
@Service
public class DsStatementSetDao {

    /**
     * <p>
     * Loads a list of DsStatementSets from db
     * </p>
     *
     * @param dbConnection a database connection
     * @return a List of DsStatementSets
     * @throws Exception
     */
    public List<DsStatementSet> load(Connection dbConnection) throws Exception {
        final List<DsStatementSet> statementSet = new ArrayList<>();
        // COALESCE turns a NULL ignore_errors into 'N', so the charAt(0) below never meets a null
        // string.
        try (PreparedStatement stmnt = dbConnection
                .prepareStatement("SELECT statement_set_name, sorting, method, "
                        + "COALESCE(ignore_errors, 'N') ignore_errors, " + "statement, description  "
                        + "FROM vv_ixvinix_statement_set ORDER BY statement_set_name, sorting");
             ResultSet resultSet = stmnt.executeQuery()) {
            while (resultSet.next()) {
                final String statementSetName = getResultSetString(resultSet, "statement_set_name");
                // A NULL sorting becomes a null Long rather than 0.
                final Long sorting = getResultSetLong(resultSet, "sorting");
                final String method = getResultSetString(resultSet, "method");
                // Only the first character of the flag is kept.
                final char ignoreErrors = getResultSetString(resultSet, "ignore_errors").charAt(0);
                final String statement = getResultSetString(resultSet, "statement");
                final String description = getResultSetString(resultSet, "description");

                statementSet
                        .add(new DsStatementSet(statementSetName, sorting, method, ignoreErrors, statement, description));
            }
        }
        return statementSet;
    }

    /**
     * <p>
     * saves a List of DsStatementSets to db
     * </p>
     *
     * @param dbConnection
     * @param dsStatementSets
     * @param connectionsEventConsumer
     * @throws Exception
     */
    public void save(Connection dbConnection, List<DsStatementSet> dsStatementSets, boolean append,
                     DeploymentEventConsumer connectionsEventConsumer) throws Exception {
        // A null list leaves the table untouched. When not appending, an empty list deletes every
        // row, because no WHERE clause is added.
        if (dsStatementSets != null) {
            if (!append) {
                connectionsEventConsumer.logEvent("Delete all from table " + "except those wich are in statementSets");

                try (Statement delStmt = dbConnection.createStatement()) {
                    final StringBuilder inClause = new StringBuilder();
                    for (DsStatementSet dsStatementSet : dsStatementSets) {
                        // A comma goes before every tuple except the first.
                        if (!inClause.isEmpty()) {
                            inClause.append(",");

                        }
                        // quotes in the name are doubled so the literal stays closed
                        inClause.append("('").append(String.valueOf(dsStatementSet.getStatementSetName()).replace("'", "''")).append("',")
                                .append(dsStatementSet.getSorting()).append(")");
                    }
                    // With entries ("s1",1) and ("s1",2) the text is "DELETE FROM
                    // vv_ixvinix_statement_set WHERE (statement_set_name, sorting) NOT IN
                    // (('s1',1),('s1',2))". An empty builder drops the WHERE and clears the whole
                    // table.
                    String delSql = "DELETE FROM vv_ixvinix_statement_set"
                            + (!inClause.isEmpty()
                            ? " WHERE (statement_set_name, sorting) NOT IN (" + inClause + ")"
                            : "");
                    delStmt.execute(delSql);
                    connectionsEventConsumer.commandEvent(delSql);
                }
            }

            final String insertStatementSetSql = "INSERT INTO vv_ixvinix_statement_set(\n"
                    + "    statement_set_name\n" + "  , sorting\n" + "  , method\n" + "  , ignore_errors\n"
                    + "  , statement\n" + "  , description) VALUES(?,?,?,?,?,?);\n";
            // Reported once before the loop, with placeholders rather than values.
            connectionsEventConsumer.commandEvent(insertStatementSetSql);
            try (PreparedStatement insStmt = dbConnection.prepareStatement(insertStatementSetSql)) {
                for (DsStatementSet statementSet : dsStatementSets) {
                    insStmt.setString(1, statementSet.getStatementSetName());
                    // setLong unboxes the sorting, so an entry with a null sorting throws
                    // NullPointerException here.
                    insStmt.setLong(2, statementSet.getSorting());
                    insStmt.setString(3, statementSet.getMethod());
                    // The char flag is turned into a one-character string for the text column.
                    insStmt.setString(4, "" + statementSet.getIgnoreErrors());
                    // A null statement or description is bound with setNull as VARCHAR, so the
                    // column is written as SQL NULL.
                    if (statementSet.getStatement() == null) {
                        insStmt.setNull(5, Types.VARCHAR);
                    } else {
                        insStmt.setString(5, statementSet.getStatement());
                    }
                    if (statementSet.getDescription() == null) {
                        insStmt.setNull(6, Types.VARCHAR);
                    } else {
                        insStmt.setString(6, statementSet.getDescription());
                    }
                    insStmt.executeUpdate();
                }
            }
        }
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull separates a real 0 from a missing value.
     */
    private Long getResultSetLong(ResultSet resultset, String colName) throws SQLException {
        final long v = resultset.getLong(colName);
        if (resultset.wasNull()) {
            return null;
        }
        return v;
    }

    /**
     * Applies the same null handling as the Long helper, for text columns.
     */
    private String getResultSetString(ResultSet resultset, String colName) throws SQLException {
        final String v = resultset.getString(colName);
        if (resultset.wasNull()) {
            return null;
        }
        return v;
    }
}
