/*
 * Stand-in for the host platform's DB: runs SQL over JDBC with the PostgreSQL driver. The database
 * is named by the settings db.url, db.user and db.password (system properties), by default the
 * local database "license" of the role "license".
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

public class DB {

	/** Reads a query's result; it may throw SQLException. */
	public interface ResultSetHandler<T> {
		T handle(ResultSet rs) throws SQLException;
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		try (Connection connection = DriverManager.getConnection(
				System.getProperty("db.url", "jdbc:postgresql://localhost:5432/license"),
				System.getProperty("db.user", "license"), System.getProperty("db.password", "license"));
				PreparedStatement statement = connection.prepareStatement(sql);
				ResultSet rs = statement.executeQuery()) {
			return handler.handle(rs);
		} catch (SQLException e) {
			throw new IllegalStateException("query failed: " + sql, e);
		}
	}

	/** A new unique id that begins with the prefix. */
	public static String genStringId(String prefix) {
		return prefix + UUID.randomUUID().toString().replace("-", "");
	}
}
