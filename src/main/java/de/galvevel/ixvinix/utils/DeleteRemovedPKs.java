/*
 * Builds and runs a DELETE that removes the rows matching a WHERE clause whose key column is not
 * among the collected keys. Keys are gathered through the add overloads, then written into the SQL
 * text as literals in NOT IN lists when generateStatement or executeDelete is called.
 */
package de.galvevel.ixvinix.utils;

import de.ixvinix.dsproxy.DsProxyConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class DeleteRemovedPKs {
    public static final int CHUNK_SIZE = 100;
    private final String schema;
    private final String table;
    private final String whereClause;
    private final String column;
    private final List<String> excludedPK = new ArrayList<>();

    private static final String START_SQL = "DELETE FROM %s%s\n %s\n";

    public DeleteRemovedPKs(String schema, String table, String whereClause, String column){

        // Holds the schema name followed by a dot, or an empty string if the schema is null or
        // blank.
        this.schema = (schema!=null && !schema.isBlank())? schema + ".": "";
        this.table = table;
        // A null clause becomes 1=1 so the AND conditions can always be appended.
        this.whereClause = "WHERE " + (whereClause == null? "1=1": whereClause);
        this.column = column;
    }

    /**
     * Null keys are skipped.
     */
    public void add(Long pk){
        if (pk!=null) {
            excludedPK.add(pk.toString());
        }
    }

    public void add(String pk){

        // Single quotes are doubled, so a'b becomes 'a''b'.
        excludedPK.add("'" + String.valueOf(pk).replace("'", "''") + "'");
    }

    public String generateStatement(){
        StringBuilder sql = new StringBuilder(START_SQL.formatted(schema, table, whereClause));
        // With no keys, every row matching the WHERE clause is deleted.
        if (!excludedPK.isEmpty()) {
            // Split the excluded keys into several NOT IN lists of at most CHUNK_SIZE entries
            List<List<String>> chunks = partition(excludedPK, CHUNK_SIZE );
            for (List<String> chunk: chunks) {
                sql.append("   AND ").append(column).append(" NOT IN (")
                        .append(String.join(",",chunk))
                        .append(")\n");
            }
        }

        return sql.toString();
    }

    public void executeDelete(DsProxyConnection connection) throws SQLException {
        String sql = generateStatement();

        try (PreparedStatement statement = connection.prepareStatement(sql)){
            statement.execute();
        }
    }

    private static <T> List<List<T>> partition(List<T> list, int chunkSize) {
        // Uses ceiling division: 250 keys give (250+99)/100 = 3 chunks of 100, 100 and 50.
        return IntStream.range(0, (list.size() + chunkSize - 1) / chunkSize)
                .mapToObj(i -> list.subList(i * chunkSize, Math.min(list.size(), (i + 1) * chunkSize)))
                .collect(Collectors.toList());
    }
}
