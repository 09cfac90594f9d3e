/*
 * Builds one DsConnectionData from the repository by loading its statement sets and its connection
 * type triggers through two DAOs, both reading over the connection that the caller passes in.
 */
package de.galvevel.ixvinix.service.deploy.dsconnection;

import de.galvevel.ixvinix.repository.dsconnection.DsConnectionData;

import java.sql.Connection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Loads the statement sets and connection type triggers of the repository.
 */
@Service
public class DsConnectionDataService {

	@Autowired
	private DsStatementSetDao dsStatementSetDao;

	@Autowired
	private DsConnectionTypeTriggerDao dsConnectionTypeTriggerDao;

	/**
	 * Statement sets are loaded before triggers, and an exception from either DAO propagates
	 * unchanged.
	 */
	public DsConnectionData load(Connection connection) throws Exception {
		DsConnectionData data = new DsConnectionData();
		data.setStatementSets(dsStatementSetDao.load(connection));
		data.setConnectionTypeTriggers(dsConnectionTypeTriggerDao.load(connection));
		return data;
	}
}
