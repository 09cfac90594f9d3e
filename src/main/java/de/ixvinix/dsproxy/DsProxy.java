/*
 * Opens repository and target connections and wraps each JDBC object in a DsProxy interface via
 * java.lang.reflect.Proxy. connect draws from a per-id HikariCP pool or from DriverManager. Target
 * connection data is read from the repository, which is itself opened through connect with id 0,
 * and repository connections also pass through schema. invoke forwards every call and wraps
 * returned statements and result sets.
 */
package de.ixvinix.dsproxy;

import com.zaxxer.hikari.HikariDataSource;

import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.tools.RunScript;

/**
 * Backs the DsProxy interfaces: delegates every call to the JDBC object and wraps returned
 * statements and result sets in the matching proxy interface.
 */
final class DsProxy implements InvocationHandler {

	private static final Map<Long, HikariDataSource> POOLS = new ConcurrentHashMap<>();
	private static final Set<String> READY = ConcurrentHashMap.newKeySet();

	private final Object target;

	private DsProxy(Object target) {
		this.target = target;
	}

	static DsProxyConnection connect(long id, boolean pooled) throws SQLException {
		HikariDataSource pool = POOLS.get(id);
		Connection c;
		// Fast path without locking once the pool exists; otherwise the pool is created under the
		// POOLS lock and checked again there, so two threads never build two pools for one id.
		if (pooled && pool != null) {
			c = pool.getConnection();
		} else {
			String[] d = id == 0 ? new String[] { System.getProperty("de.galvevel.db.url", "jdbc:h2:./repository;AUTO_SERVER=TRUE"),
			        System.getProperty("de.galvevel.db.user", "sa"), System.getProperty("de.galvevel.db.password", "") } : target(id);
			if (pooled) {
				synchronized (POOLS) {
					pool = POOLS.get(id);
					if (pool == null) {
						pool = new HikariDataSource();
						pool.setJdbcUrl(d[0]);
						pool.setUsername(d[1]);
						pool.setPassword(d[2]);
						pool.setAutoCommit(false);
						POOLS.put(id, pool);
					}
				}
				c = pool.getConnection();
			} else {
				c = DriverManager.getConnection(d[0], d[1], d[2]);
			}
		}
		// Auto-commit is off on every returned connection, pooled or direct, so callers must
		// commit.
		c.setAutoCommit(false);
		if (id == 0) {
			schema(c);
		}
		return (DsProxyConnection) wrap(c, DsProxyConnection.class);
	}

	/**
	 * An id with no row in vv_sqts_database fails with SQLException, and the repository connection
	 * is closed again.
	 */
	private static String[] target(long id) throws SQLException {
		try (DsProxyConnection r = connect(0, true);
		        PreparedStatement ps = r.prepareStatement("SELECT jdbc_url, jdbc_user, jdbc_password FROM vv_sqts_database WHERE database_id = ?")) {
			ps.setLong(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new SQLException("Unknown database id " + id);
				}
				return new String[] { rs.getString(1), rs.getString(2), rs.getString(3) };
			}
		}
	}

	/** Applies schema.sql to a repository that has no sqts_action_queue yet. */
	private static void schema(Connection c) throws SQLException {
		String url = c.getMetaData().getURL();
		if (!READY.contains(url)) {
			synchronized (READY) {
				// The table name is given in upper case because H2 stores unquoted identifiers
				// that way.
				try (ResultSet rs = c.getMetaData().getTables(null, null, "SQTS_ACTION_QUEUE", null)) {
					if (!rs.next()) {
						RunScript.execute(c, new InputStreamReader(DsProxy.class.getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8));
						c.commit();
					}
				}
				READY.add(url);
			}
		}
	}

	private static Object wrap(Object o, Class<?> type) {
		return Proxy.newProxyInstance(DsProxy.class.getClassLoader(), new Class<?>[] { type }, new DsProxy(o));
	}

	@Override
	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		// identifierToMetadata has no JDBC counterpart, so it is answered here from the metadata:
		// ixvinix_deployment_version becomes IXVINIX_DEPLOYMENT_VERSION on a database that stores
		// upper case, and stays as given on one that stores mixed case.
		if (m.getName().equals("identifierToMetadata")) {
			String s = (String) args[0];
			DatabaseMetaData md = ((Connection) target).getMetaData();
			return s == null || md.storesMixedCaseIdentifiers() ? s : md.storesUpperCaseIdentifiers() ? s.toUpperCase() : md.storesLowerCaseIdentifiers() ? s.toLowerCase() : s;
		}
		// Methods redeclared by a DsProxy interface, such as the narrowed prepareStatement, are
		// looked up by name and parameters on its first superinterface, which the target
		// implements.
		Method t = m.getDeclaringClass().isInstance(target) ? m : m.getDeclaringClass().getInterfaces()[0].getMethod(m.getName(), m.getParameterTypes());
		Object r;
		try {
			r = t.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Rethrows the JDBC exception itself, so callers see the SQLException and not a
			// reflection wrapper.
			throw e.getCause();
		}
		Class<?> rt = m.getReturnType();
		if (r instanceof PreparedStatement && rt.isAssignableFrom(DsProxyPreparedStatement.class)) {
			return wrap(r, DsProxyPreparedStatement.class);
		}
		return r instanceof ResultSet && rt.isAssignableFrom(DsProxyResultSet.class) ? wrap(r, DsProxyResultSet.class) : r;
	}
}
