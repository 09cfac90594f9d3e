package de.ixvinix.dsproxy;
public interface DsProxyPreparedStatement extends java.sql.PreparedStatement { DsProxyResultSet executeQuery() throws java.sql.SQLException; }
