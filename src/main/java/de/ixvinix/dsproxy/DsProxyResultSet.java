package de.ixvinix.dsproxy;
public interface DsProxyResultSet extends java.sql.ResultSet { }
