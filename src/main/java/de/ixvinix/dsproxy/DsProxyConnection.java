package de.ixvinix.dsproxy;
public interface DsProxyConnection extends java.sql.Connection {
 static DsProxyConnection getPooledConnection(long id) throws java.sql.SQLException { return null; }
 static DsProxyConnection createConnection(long id) throws java.sql.SQLException { return null; }
 DsProxyPreparedStatement prepareStatement(String s) throws java.sql.SQLException;
 String identifierToMetadata(String s) throws java.sql.SQLException;
}
