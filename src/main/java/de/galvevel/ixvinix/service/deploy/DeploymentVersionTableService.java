package de.galvevel.ixvinix.service.deploy;

import java.sql.SQLException;

import org.springframework.stereotype.Service;

import de.ixvinix.dsproxy.DsProxyConnection;

@Service
public class DeploymentVersionTableService {

	public String getVersion(DsProxyConnection connection, String type, String schema, String table) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void setVersion(DsProxyConnection connection, String type, String schema, String table, String version) throws SQLException {
		throw new UnsupportedOperationException();
	}
}
