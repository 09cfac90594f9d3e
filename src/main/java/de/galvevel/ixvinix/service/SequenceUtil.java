package de.galvevel.ixvinix.service;

import de.ixvinix.errorhandling.IxvinixError;
import de.ixvinix.errorhandling.IxvinixErrorID;
import de.ixvinix.errorhandling.IxvinixException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SequenceUtil {
	
	/**
	 * Static helpers only, so the constructor is private and the class is never instantiated.
	 */
	private SequenceUtil() { }

	/**
	 * Creates a statement to select the next value from the given sequence, e.g. sq_sqts_obj
	 * 1.) ..... PostgreSQL: NEXTVAL('sq_sqts_obj')
	 * 2.) ..... HSQLDB,MS-SQL: NEXT VALUE FOR sq_sqts_obj
	 * 3.) ..... Oracle:  sq_sqts_obj.NEXTVAL FROM DUAL
	 * @return ....... Statement-Objekt
	 */
	public static PreparedStatement getNextObjectStatement (Connection connection, String sequenceName) throws SQLException {
	  DatabaseMetaData metaData = connection.getMetaData();
	  String databaseProductName = metaData.getDatabaseProductName();
	  String seqSql;
	  // The driver's product name decides the syntax. Any name other than exactly "Oracle" or
	  // "PostgreSQL" gets the standard NEXT VALUE FOR form.
	  if ("Oracle".equals(databaseProductName)) {
	    seqSql = sequenceName + ".NEXTVAL FROM DUAL";
	  }
	  else if ("PostgreSQL".equals(databaseProductName)) {
	    seqSql = "NEXTVAL('" + sequenceName + "')";
	  }
	  else {
	    seqSql="NEXT VALUE FOR " + sequenceName;
	  }
	  // The SELECT prefix is shared by all three forms. For example, Oracle with sq_sqts_obj
	  // becomes "SELECT sq_sqts_obj.NEXTVAL FROM DUAL".
	  return connection.prepareStatement("SELECT "+seqSql);
	}
	
	/**
	 * Erzeugt eine neue sqts_obj ID
	 * 
	 * @return sqts_obj ID
	 * @throws a {@link IxvinixException} if not successful
	 */
	public static long getNextObjectSequence(PreparedStatement nextObjIdStatement) throws IxvinixException {
		long result;
		try (ResultSet rs = nextObjIdStatement.executeQuery()) {
			// Only the first column of the first row is used. An empty result raises an
			// IxvinixException instead of returning a default.
			if(rs.next())
				result = rs.getLong(1);
			else {
				IxvinixError ixvinixError = new IxvinixError(
						IxvinixErrorID.ERR_UNEXPECTED_REPOSITORY_SQL_ERROR,
						"ixvinix service", "get sequence", SequenceUtil.class.getName(),
						"Cannot select new sqts-Object Sequence. Import can only be done on the development system");
				throw new IxvinixException(ixvinixError);			
			}
		}
		catch (SQLException e) {
			IxvinixError ixvinixError = new IxvinixError(
					IxvinixErrorID.ERR_UNEXPECTED_REPOSITORY_SQL_ERROR,
					"ixvinix service", "get sequence", SequenceUtil.class.getName(),e);
			throw new IxvinixException(ixvinixError);			
		}
		return result;
	}	
}
