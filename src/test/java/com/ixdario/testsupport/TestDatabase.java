package com.ixdario.testsupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.mariadb.jdbc.MariaDbDataSource;

import redis.clients.jedis.Jedis;

/**
 * The tests' own database `uaf_test` on the MariaDB that scripts/services.sh starts: the shipped
 * schema and config rows, the licence accepted, its own Redis database, and the two JNDI DataSources.
 */
public class TestDatabase {
    // UAF_TEST_DB / UAF_TEST_REDIS_DB let test runs side by side use their own database
    static final String NAME = System.getenv().getOrDefault("UAF_TEST_DB", "uaf_test");
    public static final String REDIS_DB = System.getenv().getOrDefault("UAF_TEST_REDIS_DB", "1");
    public static final String URL = "jdbc:mariadb://127.0.0.1:3306/" + NAME;

    public static void reset(String... extraSql) throws Exception {
        try (Connection c = DriverManager.getConnection(
                "jdbc:mariadb://127.0.0.1:3306/?allowMultiQueries=true", "uaf", "uaf");
             Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + NAME);
            st.execute("CREATE DATABASE " + NAME + " DEFAULT CHARACTER SET utf8mb4 COLLATE utf8mb4_bin");
            st.execute("USE " + NAME);
            st.execute(read("src/main/resources/sql/schema.sql"));
            st.execute(read("src/main/resources/sql/config.sql"));
            st.execute("UPDATE t_uas_config SET config_value='true' WHERE config_ename='uaf.license.accept'");
            st.execute("UPDATE t_uas_config SET config_value='" + REDIS_DB + "' "
                    + "WHERE config_ename='uaf.challenge.store.redis.server.database.number'");
            for (String sql : extraSql) {
                st.execute(sql);
            }
        }
        try (Jedis jedis = redis()) {
            jedis.flushDB();
        }
        MariaDbDataSource ds = new MariaDbDataSource(URL);
        ds.setUser("uaf");
        ds.setPassword("uaf");
        TestJndi.bind("java:comp/env/jdbc/fidods", ds);
        TestJndi.bind("java:comp/env/jdbc/fidologds", ds);
    }

    /** The tests' own database on the Redis at 127.0.0.1:6379. */
    public static Jedis redis() {
        Jedis jedis = new Jedis("127.0.0.1", 6379);
        jedis.select(Integer.parseInt(REDIS_DB));
        return jedis;
    }

    public static Connection connect() throws Exception {
        return DriverManager.getConnection(URL, "uaf", "uaf");
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
