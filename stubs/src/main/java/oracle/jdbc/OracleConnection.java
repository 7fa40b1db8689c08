/*
 * Stand-in for Oracle's JDBC driver (which can't be had here): the type of the connections that OracleDriver opens.
 */
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection {
}
