/*
 * Drives Main.main with argument arrays as a user would give them. Each test captures what Main
 * printed through run, then checks the database state through sqlite, execute and query, which
 * render rows as pipe-joined lines. System.out is swapped during run and put back afterwards. The
 * PostgreSQL test needs a live server reached through the PG_* settings. The SQLite tests build
 * every file under the per-test temp folder.
 */
package com.rennedex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Each job as a user starts it, through Main.main, on databases made in a temp folder. */
class MainTest {

    // The PostgreSQL that .ci/run starts; override with environment variables or system properties.
    static final String PG_URL = setting("PGTEST_URL", "localhost:5432/backend");
    static final String PG_USER = setting("PGTEST_USER", "backend");
    static final String PG_PASSWORD = setting("PGTEST_PASSWORD", "backend");

    /**
     * JUnit injects a new temporary folder for each test method and deletes it afterwards, so no
     * test sees another's files.
     */
    @TempDir
    Path dir;

    @Test
    void postgresqlRunsEachStatementAndSkipsTheFailingOne() throws Exception {
        // The statements after the comment line are numbered 1 to 5: drop, create, then three
        // inserts. The second insert repeats primary key 1, so statement 4 fails while statement 5
        // still runs.
        Path script = write("pg.sql", "-- upgrade\ndrop table if exists upgrade_t;\ncreate table upgrade_t(id int primary key, name text);\n"
                + "insert into upgrade_t values (1, 'a');\ninsert into upgrade_t values (1, 'dup');\ninsert into upgrade_t values (2, 'b');\n");
        String out = run("postgresql", PG_URL, PG_USER, PG_PASSWORD, script.toString());
        assertTrue(out.contains("the 4 sql failed to be executed"), out);
        assertTrue(out.contains("the 5 sql is successfully executed"), out);
        // A separate connection confirms that only rows 1 and 2 were kept and that the failed
        // insert left nothing behind.
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://" + PG_URL, PG_USER, PG_PASSWORD)) {
            assertEquals("1|a\n2|b\n", query(conn, "select id, name from upgrade_t order by id"));
        }
    }

    @Test
    void sqlitePlan1RunsScriptThenMovesTempFolderOntoRealFolder() throws Exception {
        Path tempDb = dir.resolve("temp/sqlite.db");
        Path realDb = dir.resolve("real/sqlite.db");
        sqlite(tempDb, "create table t(a int)");
        Path script = write("plan1.sql", "insert into t values (1);\ninsert into t values (2);\n");
        // Plan 1 arguments, in order: temp db, real db, template db, script.
        String out = run("sqlite", "1", tempDb.toString(), realDb.toString(), dir.resolve("template.db").toString(), script.toString());
        assertTrue(out.contains("plan 1 sql upgrade completed"), out);
        // A successful move takes the whole temp folder away, not just the db file.
        assertFalse(Files.exists(tempDb.getParent()));
        assertEquals("1\n2\n", sqlite(realDb, "select a from t order by a"));
    }

    @Test
    void sqliteRebuildsTempDbFromTemplateWhenRenameFails() throws Exception {
        Path tempDb = dir.resolve("temp/sqlite.db");
        Path realDb = dir.resolve("real/sqlite.db");
        Path template = dir.resolve("template.db");
        // The schema mixes integer, text, real, datetime, varchar and double columns, so the
        // rebuild has to carry each kind of value across.
        String schema = "create table data_source(id integer, name text, ratio real, created datetime);"
                + "create table sql_script(id int, body varchar(100), weight double)";
        sqlite(tempDb, schema + ";insert into data_source values (1, 'a', 1.5, 1700000000000)");
        sqlite(template, schema + ";create table template_only(a int)");
        Files.createDirectories(realDb.getParent());
        // A file already sitting in the real folder makes the move of the temp folder onto it
        // fail, which forces the rebuild path.
        Files.writeString(realDb.resolveSibling("keep.txt"), "so the rename fails");
        Path script = write("plan2.sql", "insert into data_source values (2, null, null, '2024-05-01 10:00');\ninsert into sql_script values (1, 'select 1', 2.25);\n");
        run("sqlite", "1", tempDb.toString(), realDb.toString(), template.toString(), script.toString());
        // template_only exists only in the template, so its presence shows the temp db was rebuilt
        // from the template schema.
        assertEquals("data_source\nsql_script\ntemplate_only\n", sqlite(tempDb, "select name from sqlite_master order by name"));
        // Row 1 is carried over from the old temp db and row 2 comes from the script. SQL NULLs
        // show as "null" because query appends the null string getString returns.
        assertEquals("1|a|1.5|1700000000000\n2|null|null|2024-05-01 10:00\n", sqlite(tempDb, "select * from data_source order by id"));
        assertEquals("1|select 1|2.25\n", sqlite(tempDb, "select * from sql_script"));
    }

    @Test
    void sqlitePasswordResetStoresTheEncodedValueInMatchingRowsOnly() throws Exception {
        Path db = dir.resolve("auth.db");
        sqlite(db, "create table auth(name text, password text);insert into auth values ('admin', 'old'), ('guest', 'old')");
        // Plan 2 arguments, in order: db, table, column to set, plain value, match column, match
        // value.
        String out = run("sqlite", "2", db.toString(), "auth", "password", "s3cret", "name", "admin");
        assertTrue(out.contains("rowsAffected --> 1"), out);
        String encoded = EncryptUtil.xOREncode("s3cret");
        assertNotEquals("s3cret", encoded);
        // Only the admin row changes, and it holds the encoder's output rather than the plain
        // text, while guest keeps "old".
        assertEquals("admin|" + encoded + "\nguest|old\n", sqlite(db, "select name, password from auth order by name"));
    }

    @Test
    void sqlitePasswordResetReturnsQuietlyWithoutADb() {
        Path missing = dir.resolve("missing.db");
        // An empty path and a path to a missing file both return with no output at all.
        assertEquals("", run("sqlite", "2", "", "auth", "password", "x", "name", "admin"));
        assertEquals("", run("sqlite", "2", missing.toString(), "auth", "password", "x", "name", "admin"));
        // The file is still absent afterwards, so Main did not open a connection that would create
        // it.
        assertFalse(Files.exists(missing));
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite 99", "sqlite_enterprise"})
    void enterpriseUpgradeCopiesOldDbWithItsWalThenRunsScript(String command) throws Exception {
        Path oldDb = dir.resolve("old/sqlite.db");
        Path newDb = dir.resolve("new/sqlite.db");
        sqlite(newDb, "create table fresh(a int)");
        Path script = write("enterprise.sql", "create table added(b text);\ninsert into t values (2);\n");
        Files.createDirectories(oldDb.getParent());
        // held open, so the old db's rows are still in sqlite.db-wal when it is copied
        try (Connection old = DriverManager.getConnection("jdbc:sqlite:" + oldDb)) {
            execute(old, "pragma journal_mode=wal;create table t(a int);insert into t values (1)");
            // The joined arguments are split again on single spaces, so the temp paths must
            // contain no spaces.
            String out = run((command + " " + oldDb + " " + newDb + " " + script).split(" "));
            // The count of 2 matches the two statements in the script.
            assertTrue(out.contains("Execute upgrade script successfully, all execute number is: 2"), out);
        }
        // Row 1 existed only in the WAL file at copy time, so seeing it proves the -wal file was
        // copied along with the db.
        assertEquals("1\n2\n", sqlite(newDb, "select a from t order by a"));
        assertEquals("added\nt\n", sqlite(newDb, "select name from sqlite_master order by name"));
        try (Stream<Path> files = Files.list(newDb.getParent())) {
            // The db that was in the new folder is kept beside it under its own name followed by
            // digits.
            assertTrue(files.anyMatch(p -> p.getFileName().toString().matches("sqlite\\.db\\d+")), "backup of the current db");
        }
    }

    @Test
    void enterpriseUpgradeStopsWhenPreCheckFails() throws Exception {
        Path oldDb = dir.resolve("old/sqlite.db");
        Path newDb = dir.resolve("new/sqlite.db");
        sqlite(oldDb, "create table t(a int)");
        sqlite(newDb, "create table fresh(a int)");
        // A script path that does not exist fails the pre check.
        String out = run("sqlite_enterprise", oldDb.toString(), newDb.toString(), dir.resolve("missing.sql").toString());
        assertTrue(out.contains("Pre check failed."), out);
        // The new db still holds only fresh, so nothing was copied or run after the failed check.
        assertEquals("fresh\n", sqlite(newDb, "select name from sqlite_master"));
    }

    @Test
    void otherDbTypeIsNotSupported() {
        // Any other type prints this one line through println, hence the line separator, and
        // nothing else.
        assertEquals("暂时不支持数据库类型!" + System.lineSeparator(), run("mysql"));
    }

    static String setting(String name, String fallback) {
        // A system property wins over an environment variable of the same name. With neither set,
        // PG_URL falls back to localhost:5432/backend.
        String value = System.getProperty(name, System.getenv(name));
        return value == null ? fallback : value;
    }

    /** Runs Main.main and returns what it printed. */
    static String run(String... args) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            Main.main(args);
        } finally {
            // Restoring in finally keeps later tests printing to the console even if Main.main
            // throws, and the exception still reaches the test.
            System.setOut(stdout);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    Path write(String name, String text) throws Exception {
        // Writes into the temp folder and replaces any earlier file of the same name.
        return Files.writeString(dir.resolve(name), text);
    }

    /** Runs the ;-separated statements on a SQLite db, made with its folder when missing; returns the last query's rows. */
    static String sqlite(Path db, String sql) throws Exception {
        // The folders are made first because opening the connection creates only the db file
        // itself.
        Files.createDirectories(db.getParent());
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db)) {
            return execute(conn, sql);
        }
    }

    static String execute(Connection conn, String sql) throws SQLException {
        String rows = "";
        // The text is split at every semicolon without regard to quotes, so statements passed here
        // must not contain ";" in literals.
        for (String s : sql.split(";")) {
            // Only pieces starting exactly with lowercase "select" and no leading space are run as
            // queries. The rows of the last such query are returned, and an empty string is
            // returned if there was none.
            if (s.startsWith("select")) {
                rows = query(conn, s);
            } else {
                try (Statement st = conn.createStatement()) {
                    st.execute(s);
                }
            }
        }
        return rows;
    }

    static String query(Connection conn, String sql) throws SQLException {
        StringBuilder rows = new StringBuilder();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= columns; i++) {
                    // Columns are joined with "|" and each row ends with "\n", so two rows of one
                    // column give "1\n2\n".
                    rows.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.append('\n');
            }
        }
        return rows.toString();
    }
}
