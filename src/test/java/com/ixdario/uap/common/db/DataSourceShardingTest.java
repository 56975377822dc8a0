/*
 * Checks where rows written through each sharding DataSource implementation physically end up. The
 * setup builds four databases from the main schema, adds shard tables 0 and 1 for authenticators
 * and devices, binds the databases through JNDI, and replaces the contents of
 * DataSourceShardingConst's static properties with this package's file. Each test picks a mode
 * through useImpl and saves rows for U1 and U2 through the DAO. locate then scans the four
 * databases directly over JDBC. The databases are not cleared between tests, so rows are told
 * apart by an auth_id prefixed with the mode's class name, and the test order does not matter.
 */
package com.ixdario.uap.common.db;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;

import com.ixdario.testsupport.TestJndi;
import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.dao.authenticator.FidoLogDao;
import com.ixdario.uaf.dao.authenticator.JdbcAuthenticatorDao;
import com.ixdario.uaf.db.DataSourceConnectionSource;
import com.ixdario.uaf.protocol.v1.schema.AAID;
import com.ixdario.uaf.protocol.v1.schema.Authenticator;
import com.ixdario.uaf.protocol.v1.schema.FidoLog;
import com.ixdario.uaf.protocol.v1.schema.KeyID;

/**
 * Each sharded mode of sharding-db.properties, chosen as the server chooses it
 * (DataSourceConnectionSource reads datasource.impl.class / datasource.log.impl.class), over four
 * MariaDB databases bound as jdbc/uaf0..3: a row saved through the DAO lands where its user_name
 * routes. The properties are this package's test sharding-db.properties, loaded into
 * DataSourceShardingConst in place of the shipped single-database file.
 */
public class DataSourceShardingTest {
    /**
     * With the default, the databases are uaf_test_0 to uaf_test_3; UAF_TEST_DB changes the stem.
     */
    private static final String PREFIX = System.getenv().getOrDefault("UAF_TEST_DB", "uaf_test") + "_";
    // With two nodes each, the first four characters pick the database and the last four the table
    // (parity of their character sum): U1 goes to database 1 / table 0, U2 to database 0 / table 1.
    private static final String U1 = "abce-aaaa";
    /**
     * "abce" sums to 395 (odd) and "aaaa" to 388 (even), which gives the 1/0 indexes the expected
     * lists below assume.
     */
    private static final String U2 = "aaaa-abce";

    @BeforeClass
    public static void createDatabases() throws Exception {
        // The path is relative to the working directory, so the test must run from the project
        // root.
        String schema = new String(Files.readAllBytes(Paths.get("src/main/resources/sql/schema.sql")),
                StandardCharsets.UTF_8);
        // allowMultiQueries lets the single execute of the whole schema file run all of its
        // statements.
        try (Connection c = DriverManager.getConnection(
                "jdbc:mariadb://127.0.0.1:3306/?allowMultiQueries=true", "uaf", "uaf");
             Statement st = c.createStatement()) {
            for (int i = 0; i < 4; i++) {
                // Dropping first means each run starts from empty databases, whatever earlier runs
                // left.
                st.execute("DROP DATABASE IF EXISTS " + PREFIX + i);
                st.execute("CREATE DATABASE " + PREFIX + i + " DEFAULT CHARACTER SET utf8mb4 COLLATE utf8mb4_bin");
                st.execute("USE " + PREFIX + i);
                st.execute(schema);
                // LIKE copies each logic table's structure into shard tables 0 and 1; the logic
                // tables stay too, for the modes that do not split tables.
                for (int n = 0; n < 2; n++) {
                    st.execute("CREATE TABLE t_authenticators" + n + " LIKE t_authenticators");
                    st.execute("CREATE TABLE t_devices" + n + " LIKE t_devices");
                }
                // sharding-jdbc 2.0.3 knows the product name MySQL, not MariaDB
                MariaDbDataSource ds = new MariaDbDataSource(
                        "jdbc:mariadb://127.0.0.1:3306/" + PREFIX + i + "?useMysqlMetadata=true");
                ds.setUser("uaf");
                ds.setPassword("uaf");
                TestJndi.bind("java:comp/env/jdbc/uaf" + i, ds);
            }
        }
        // The same Properties object is cleared and refilled rather than replaced, so any code
        // already holding it sees the test values.
        Properties prop = (Properties) staticField(DataSourceShardingConst.class, "prop").get(null);
        prop.clear();
        try (InputStream in = DataSourceShardingTest.class.getResourceAsStream("sharding-db.properties")) {
            prop.load(in);
        }
    }

    @Test
    public void tableOnly() throws Exception {
        // Everything stays in database 0, and the table comes from the last four characters: U1
        // ("aaaa") goes to table 0, U2 ("abce") to table 1.
        assertEquals(Arrays.asList("0.t_authenticators0", "0.t_authenticators1"),
                saveAuthenticators(DataSourceJndiShardingTableOnlyImpl.class));
    }

    @Test
    public void databaseOnly() throws Exception {
        // Only the database is split, so the rows sit in the unsuffixed logic table, with U1 in
        // database 1 and U2 in database 0.
        assertEquals(Arrays.asList("1.t_authenticators", "0.t_authenticators"),
                saveAuthenticators(DataSourceJndiShardingDatabaseOnlyImpl.class));
    }

    @Test
    public void databaseAndTable() throws Exception {
        assertEquals(Arrays.asList("1.t_authenticators0", "0.t_authenticators1"),
                saveAuthenticators(DataSourceJndiShardingDatabaseAndTableImpl.class));
    }

    @Test
    public void masterSlaveWritesToTheMaster() throws Exception {
        // Both writes are expected in database 0, the database this mode writes to.
        assertEquals(Arrays.asList("0.t_authenticators", "0.t_authenticators"),
                saveAuthenticators(DataSourceJndiMasterSlaveOnlyImpl.class));
    }

    @Test
    public void shardingAndMasterSlaveWritesToTheShardsMaster() throws Exception {
        // Expected placement matches databaseAndTable.
        assertEquals(Arrays.asList("1.t_authenticators0", "0.t_authenticators1"),
                saveAuthenticators(DataSourceJndiShardingAndMasterSlaveImpl.class));
    }

    @Test
    public void logDatabaseSharding() throws Exception {
        // the log algorithm routes by the SHA-1 hex of user_name: 4ea5… for U1, a777… for U2
        List<FidoLog> logs = new ArrayList<>();
        for (String user : new String[] {U1, U2}) {
            FidoLog log = new FidoLog();
            log.setUserName(user);
            logs.add(log);
        }
        // The log mode uses its own property key and is opened through openLogConnection, not
        // openConnection.
        useImpl("datasource.log.impl.class", DataSourceJndiLogsShardingDatabaseOnlyImpl.class);
        try (Connection con = new DataSourceConnectionSource().openLogConnection()) {
            new FidoLogDao(con).saveLogs(logs);
        }
        // t_fido_log has no shard tables, so the expected locations are logic tables in databases
        // 1 and 0.
        assertEquals(Arrays.asList("1.t_fido_log", "0.t_fido_log"),
                Arrays.asList(locate("t_fido_log", "user_name", U1), locate("t_fido_log", "user_name", U2)));
    }

    /** Saves one authenticator for U1 and one for U2 through the mode's DataSource; where each landed. */
    private static List<String> saveAuthenticators(Class<?> impl) throws Exception {
        useImpl("datasource.impl.class", impl);
        // The class name makes each test's auth_ids distinct, so rows left by other modes in the
        // same databases are not counted.
        String id = impl.getSimpleName();
        try (Connection con = new DataSourceConnectionSource().openConnection()) {
            JdbcAuthenticatorDao dao = new JdbcAuthenticatorDao(con);
            // U1 is saved first, so the returned list reads U1 then U2.
            dao.addAuthenticator(authenticator(id + "-1", U1));
            dao.addAuthenticator(authenticator(id + "-2", U2));
        }
        // A row found in two places or in none yields "a b" or "" and fails the test's equality.
        return Arrays.asList(locate("t_authenticators", "auth_id", id + "-1"),
                locate("t_authenticators", "auth_id", id + "-2"));
    }

    private static Authenticator authenticator(String id, String userName) throws Exception {
        Authenticator auth = new Authenticator();
        auth.setID(id);
        auth.setUserName(userName);
        auth.setAppID("tenant1");
        auth.setSpecDBID("m1");
        auth.setAAID(new AAID().parse("004A#0001"));
        // The key id is built from the unique auth id, so key ids do not repeat across tests
        // either.
        auth.setKeyID(new KeyID().withId(id.getBytes(StandardCharsets.UTF_8)));
        auth.setDeviceID("dev1");
        auth.setStatus(Constants.AuthenticatorStatus.ACTIVE.getStatus());
        return auth;
    }

    /** "database.table" of every table (logic name or shard 0/1) in the four databases holding the row. */
    private static String locate(String table, String column, String value) throws Exception {
        List<String> found = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "uaf", "uaf");
             Statement st = c.createStatement()) {
            for (int i = 0; i < 4; i++) {
                // The logic name and both shard names are tried in every database; for t_fido_log
                // only the logic name exists.
                for (String t : new String[] {table, table + "0", table + "1"}) {
                    try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema='"
                            + PREFIX + i + "' AND table_name='" + t + "'")) {
                        rs.next();
                        // A table name that does not exist in this database is skipped, so the
                        // count query below never targets a missing table.
                        if (rs.getInt(1) == 0) {
                            continue;
                        }
                    }
                    try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + PREFIX + i + "." + t
                            + " WHERE " + column + "='" + value + "'")) {
                        rs.next();
                        // One entry is added per matching row, so duplicates show up in the joined
                        // result.
                        found.addAll(Collections.nCopies(rs.getInt(1), i + "." + t));
                    }
                }
            }
        }
        return String.join(" ", found);
    }

    /** Chooses the mode as the server does, through a fresh DataSourceConnectionSource. */
    private static void useImpl(String key, Class<?> impl) throws Exception {
        // Only the given key changes; other keys loaded from the test file stay as they were.
        Properties prop = (Properties) staticField(DataSourceShardingConst.class, "prop").get(null);
        prop.setProperty(key, impl.getName());
        // Both static fields are nulled so the next DataSourceConnectionSource does not keep a
        // DataSource built for an earlier mode.
        staticField(DataSourceConnectionSource.class, "dataSource").set(null, null);
        staticField(DataSourceConnectionSource.class, "logDataSource").set(null, null);
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, and setAccessible lets
        // the private static fields be read and written.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
