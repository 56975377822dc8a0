/*
 * Supplies JDBC connections to the main database and to the log database.
 */
package com.ixdario.uaf.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionSource {

   Connection openConnection() throws SQLException;

   Connection openLogConnection() throws SQLException;
}
