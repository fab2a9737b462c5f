/*
 * Applies a SQL upgrade script to a PostgreSQL or SQLite database over JDBC;
 * ReadDbFileUtil.spliteSqls splits the script, and each statement runs on its own, so a failed one
 * is printed and the rest still run. The plain SQLite path upgrades a temporary database, closes
 * it and renames that database's directory onto the real one. If the rename fails,
 * batchInsertSqlite copies two tables into a fresh copy of a template database and the rename is
 * tried again. The enterprise path runs preCheck, copies the old database file with its -shm and
 * -wal files into the new folder, then runs the script there. All JDBC resources are closed
 * through dbClose, and formatObject quotes each table and column name the class puts into SQL
 * text.
 */
package com.rennedex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class UpdateDbUtil {

    /**
     * Prefix of a PostgreSQL JDBC URL; updatePgDb adds it to a URL that does not already contain
     * it.
     */
    private static final String PG = "jdbc:postgresql://";

    /**
     * Prefix of a SQLite JDBC URL; a file path is appended directly, so the path itself names the
     * database.
     */
    private static final String SQLite = "jdbc:sqlite:";

    /**
     * tempDbPath is the database the script runs on, and its parent directory is the one renamed.
     * Only the parent directory of dbPath is used, as the rename target. sqlStudioDbPath is the
     * template file for the rebuild, and sqlPath is the script.
     */
    public static void updateSQLiteDb(String tempDbPath, String dbPath,String sqlStudioDbPath,String sqlPath) {


        Connection conn = null;
        Statement statement = null;
        try {
            // 路径当作数据库名称
            String connUrl = SQLite + tempDbPath;
            conn = DriverManager.getConnection(connUrl);
            statement = conn.createStatement();

            List<String> list = ReadDbFileUtil.spliteSqls(sqlPath);

            // JDBC connections start in auto-commit mode, so each statement that succeeds stays
            // applied even when later ones fail; a failure prints its 1-based index, the driver
            // message and the statement text.
            for (int i = 0; i < list.size(); i++){
                try {
                    statement.execute(list.get(i));
                    System.out.println("the " + (i + 1) + " sql is successfully executed");
                }catch (SQLException e){
                    System.out.println("the " + (i + 1) + " sql failed to be executed -- " + e.getMessage() + " --> " + list.get(i));
                }
            }
            // 关闭数据库连接
            dbClose(conn, statement);
            // 首先尝试重命名替换原来的目录
            File tempFile = new File(tempDbPath);
            File realFile = new File(dbPath);
            File tempParentFile = tempFile.getParentFile();
            File realParentFile = realFile.getParentFile();
            // The connection is already closed here, so it does not hold the file open during the
            // rename. File.renameTo moves the whole temporary directory to the real directory's
            // path and reports failure by returning false. A false result leads to the rebuild,
            // which copies only data_source and sql_script into a template copy; if the second
            // rename then fails, nothing is printed.
            if (tempParentFile.renameTo(realParentFile))System.out.println("plan 1 sql upgrade completed");
            else {
                // 重建一份数据库
                batchInsertSqlite(tempDbPath, dbPath, sqlStudioDbPath, Arrays.asList("data_source", "sql_script"));
                // 重新设置表数据后在尝试替换原文件
                if (tempParentFile.renameTo(realParentFile))System.out.println("plan 2 sql upgrade completed");
            }

        }catch (Exception e){
            // Any exception in the block above, such as an unreadable script or a failed
            // connection, also leads to the rebuild; dbClose skips null or already-closed objects,
            // so closing here and again in finally is harmless.
            e.printStackTrace();
            // 关闭数据库连接
            dbClose(conn, statement);
            // 重建一份数据库
            batchInsertSqlite(tempDbPath, dbPath, sqlStudioDbPath, Arrays.asList("data_source", "sql_script"));
        }finally {
            // 关闭数据库连接
            dbClose(conn, statement);
            // Printed on every path, including after the rebuild in the catch block.
            System.out.println("sql execution is completed");
        }

    }

    /**
     * 手动更新auth密码字段,新值经过xOREncode编码后写入
     */
    public static void resetSQLynxPassword(String dbPath, String tableName, String columnName, String columnValue,String whereName, String whereValue){
        // A null or empty path, or a path with no file, ends the method without any output, so the
        // update is only attempted on an existing file.
        if (dbPath == null || dbPath.isEmpty()) return;
        File dbFilePath = new File(dbPath);
        if (!dbFilePath.exists()){
            return;
        }
        // 更新字段
        Connection conn = null;
        PreparedStatement preparedStatement = null;
        try {
            // 路径当作数据库名称
            String connUrl = SQLite + dbPath;
            conn = DriverManager.getConnection(connUrl);

            String sql = "update %s set %s = ? where %s = ?";
            // Names are quoted by formatObject while both values are bound as parameters; for
            // table auth, column pwd and key id the text is update "auth" set "pwd" = ? where "id"
            // = ?.
            String formatSql = String.format(sql, formatObject(tableName), formatObject(columnName), formatObject(whereName));
            System.out.println("formatSql --> " + formatSql);
            preparedStatement = conn.prepareStatement(formatSql);

            // Only the new column value passes through EncryptUtil.xOREncode; whereValue is bound
            // unchanged.
            preparedStatement.setString(1, EncryptUtil.xOREncode(columnValue));
            preparedStatement.setString(2, whereValue);
            int rowsAffected = preparedStatement.executeUpdate();
            // Zero rows affected, when no row matches whereValue, is only printed and not treated
            // as an error.
            System.out.println("rowsAffected --> " + rowsAffected);
        }catch (Exception e){
            // Exceptions are printed and not rethrown, so the caller gets no signal; the
            // completion line in finally prints on every path.
            e.printStackTrace();
        }finally {
            // 关闭数据库连接
            dbClose(conn, preparedStatement);
            System.out.println("updateDateSQLiteDb " + columnName + " is completed");
        }
    }

    /**
     * 企业使用,将旧数据库文件拷贝到当前目录后执行升级脚本
     */
    public static void updateSQLiteDbEnterprise(String oldDbPath, String newDbPath,String sqlPath) {

        System.out.println("Start upgrade process for SQLynx.");
        System.out.println("");
        System.out.println("==================================================================================================================");
        System.out.println("1.Start pre check");
        // preCheck requires the old database, the new database and the script to exist; a false
        // result ends the method before any file is touched.
        if (!preCheck(oldDbPath, newDbPath, sqlPath)) {
            System.out.println("Pre check failed.");
            System.out.println("Upgrade is failed.");
            return;
        }
        System.out.println("Pre check successfully.");
        System.out.println("");
        System.out.println("==================================================================================================================");
        System.out.println("2.Start copy source data to current path like (fg. sqlite) data/sqlite.db, data/sqlite.db-shm, data/sqlite.db-wal");

        File oldSqliteFile = new File(oldDbPath);
        File oldSqliteFileParentFile = oldSqliteFile.getParentFile();


        // Only the folder of newDbPath is used as the copy target, and the -shm and -wal files
        // keep fixed names on both sides.
        File currentSQLiteDataFolder = new File(newDbPath).getParentFile();
        File oldShmFile = new File(oldSqliteFileParentFile, "sqlite.db-shm") ;
        File newShmFile = new File(currentSQLiteDataFolder, "sqlite.db-shm");

        File oldWalFile = new File(oldSqliteFileParentFile, "sqlite.db-wal");
        File newWalFile = new File(currentSQLiteDataFolder, "sqlite.db-wal");

        File currentSqliteFile = new File(currentSQLiteDataFolder, "sqlite.db");

        // Epoch milliseconds as text, appended to the backup name so each run renames the current
        // file to a new name: the old file's name followed by those digits.
        String tempPostfix = String.valueOf(new java.util.Date().getTime());

        // back up current db file, then copy old db file
        if (oldSqliteFile.exists()) {
            System.out.println("  Start copy sqlite.db file");
            // The existing sqlite.db in the target folder is renamed aside first. The rename
            // result is not checked; the copy below uses REPLACE_EXISTING, so an existing file of
            // the same name is overwritten.
            if(currentSqliteFile.isFile() && currentSqliteFile.exists()){
                currentSqliteFile.renameTo(new File(currentSQLiteDataFolder, oldSqliteFile.getName() + tempPostfix)) ;
            }
            try {
                // The copy keeps the old file's name inside the target folder. Step 3 runs on
                // newDbPath, so the copied data is upgraded only when newDbPath names that same
                // file, for example when both end in sqlite.db.
                currentSqliteFile = new File(currentSQLiteDataFolder, oldSqliteFile.getName());
                Files.copy(Paths.get(oldSqliteFile.toURI()), Paths.get(currentSqliteFile.toURI()), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed copy of the main file or the wal file aborts the method. A failed shm
                // copy is logged, and the method carries on.
                return;
            }
            System.out.println("  Copy sqlite.db file to current path successfully.");
        }

        // Copy file named sqlite.db-shm
        if (oldShmFile.exists()) {
            System.out.println("  Start copy sqlite.db-shm file");
            try {
                Files.copy(Paths.get(oldShmFile.toURI()), Paths.get(newShmFile.toURI()), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                e.printStackTrace();
            }
            System.out.println("  Copy sqlite.db-shm file to current path successfully.");
        }

        // Copy file named sqlite.db-wal
        if (oldWalFile.exists()) {
            System.out.println("  Start copy sqlite.db-wal file");
            try {
                Files.copy(Paths.get(oldWalFile.toURI()), Paths.get(newWalFile.toURI()), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            System.out.println("  Copy sqlite.db-wal file to current path successfully.");
        }

        System.out.println("Copy source data to current path successfully");
        System.out.println("");
        System.out.println("==================================================================================================================");
        System.out.println("3.Start execute upgrade script from path "  + sqlPath);

        Connection conn = null;
        Statement statement = null;
        try {
            String connUrl = SQLite + newDbPath;
            // The connection opens newDbPath, the target that preCheck required to exist.
            conn = DriverManager.getConnection(connUrl);
            statement = conn.createStatement();
            List<String> listSQLs = ReadDbFileUtil.spliteSqls(sqlPath);
            // A failed statement is printed as a warning and does not fail the upgrade; the
            // closing count is the number of statements, successful or not.
            for (int i = 0; i < listSQLs.size(); i++){
                try {
                    statement.execute(listSQLs.get(i));
                    System.out.println("  Successfully execute sql, order is: " + (i + 1));
                }catch (SQLException e){
                    System.out.println("  Warning: sql order: " + (i + 1) + "  Sql failed to be executed, errorMessage -- " + e.getMessage());
                }
            }
            System.out.println("Execute upgrade script successfully, all execute number is: " + listSQLs.size());
        } catch (Exception e){
            e.printStackTrace();
            System.out.println("Upgrade is failed.");
            return;
        } finally {
            dbClose(conn, statement);
        }
        System.out.println("");
        System.out.println("==================================================================================================================");
        // This is reached only when step 3 did not throw.
        System.out.println("Upgrade is successfully.");
        System.out.println("Tips: if you have revised sqlynx.yaml configuration file, please revise the file in config/sqlynx.yaml manually.");
    }

    /**
     * Checks run in a fixed order and stop at the first hard failure: old database path given and
     * existing, then new database path, then script path. A missing -shm or -wal file next to the
     * old database only prints a warning, since the copy step skips absent ones. Returns true only
     * when all three paths exist.
     */
    public static boolean preCheck(String oldDbPath,String newDbPath,String sqlPath) {
        if (oldDbPath == null || oldDbPath.isEmpty()) {
            System.out.println("  Sqlite source db path can not be empty. please upgrade and input correct path again.");
            return false;
        } else {
            File oldSqliteFile = new File(oldDbPath);
            if (!oldSqliteFile.exists()) {
                System.out.println("  Sqlite source db path is not exist, please check if file is existed.");
                System.out.println("  Source file path is: " + oldDbPath);
                return false;
            }

            File oldSqliteFileParentFile = oldSqliteFile.getParentFile();
            File oldShmFile = new File(oldSqliteFileParentFile, "sqlite.db-shm");
            if (!oldShmFile.exists()) {
                System.out.println("  Warning: sqlite target shm path is not exist, please check if file is existed.");
                System.out.println("  Source file path is: " + oldShmFile);
            }

            File oldWalFile = new File(oldSqliteFileParentFile, "sqlite.db-wal");
            if (!oldWalFile.exists()) {
                System.out.println("  Warning: sqlite target wal path is not exist, please check if file is existed.");
                System.out.println("  Source file path is: " + oldWalFile);
            }

            if (newDbPath == null || newDbPath.isEmpty()) {
                System.out.println("  Sqlite target db path can not be empty. please upgrade and input correct path again.");
                return false;
            } else {
                File newSqliteFile = new File(newDbPath);
                if (!newSqliteFile.exists()) {
                    System.out.println("  Sqlite target db path is not exist, please check if file is existed.");
                    System.out.println("  Target file path is: " + newDbPath);
                    return false;
                }
                if (sqlPath == null || sqlPath.isEmpty()) {
                    System.out.println("  Sqlite execute sql file path can not be empty. please upgrade and input correct path again.");
                    return false;
                } else {
                    File fileSQLScript = new File(sqlPath);
                    if (!fileSQLScript.exists()) {
                        System.out.println("  Sqlite execute sql file path is not exist, please check if file is existed.");
                        System.out.println("  Execute file path is: " + sqlPath);
                        return false;
                    }
                    System.out.println("");
                    System.out.println("  Source file path is: " + oldDbPath);
                    System.out.println("  Target file path is: " + newDbPath);
                    System.out.println("  Execute file path is: " + sqlPath);
                    return true;
                }
            }
        }

    }

    /**
     * The script runs statement by statement, as in the SQLite paths, and any other exception is
     * printed rather than thrown, so main returns normally.
     */
    public static void updatePgDb(String url,String username,String password,String sqlPath) {

        Connection conn = null;
        Statement statement = null;
        try {
            if (!url.contains(PG))
                url = PG + url;
            Properties properties = new Properties();
            // Properties is a Hashtable, so a null username or password throws
            // NullPointerException here, which the catch below prints.
            properties.put("user", username);
            properties.put("password", password);
            conn = DriverManager.getConnection(url, properties);
            statement = conn.createStatement();

            List<String> list = ReadDbFileUtil.spliteSqls(sqlPath);

            for (int i = 0; i < list.size(); i++){
                try {
                    statement.execute(list.get(i));
                    System.out.println("the " + (i + 1) + " sql is successfully executed");
                }catch (SQLException e){
                    System.out.println("the " + (i + 1) + " sql failed to be executed -- " + e.getMessage() + " --> " + list.get(i));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // 关闭数据库连接
            dbClose(conn, statement);
            System.out.println("sql execution is completed");
        }
    }

    /**
     * Closes the statement before its connection, each in its own try, so a failure closing one
     * still lets the other close; null and already-closed arguments are skipped, which makes
     * repeated calls on the same objects harmless.
     */
    private static void dbClose(Connection conn, Statement statement){
        try {
            if (statement != null && statement.isClosed() == false){
                statement.close();
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        try {
            if (conn != null && conn.isClosed() == false){
                conn.close();
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    /**
     * 通过batchInsert方式重建sqlite表数据库
     * @param tempDbPath 临时数据库文件路径
     * @param realDbPath 原始数据库文件路径
     * @param sqlStudioDbPath 初始化的数据库文件路径
     * @param tables 需要新建表的名称
     */
    public static void batchInsertSqlite(String tempDbPath, String realDbPath, String sqlStudioDbPath, List<String> tables) {

        // Without a temporary path there is no folder to build in, so nothing happens.
        if (tempDbPath == null || tempDbPath.isEmpty()) {
            return;
        }
        // 获取临时文件
        File tempFile = new File(tempDbPath);
        File tempParentFile = tempFile.getParentFile();
        // 新建文件
        File newFile = new File(tempParentFile, "new_sqlite.db");
        // new_sqlite.db is built beside the temporary database; a leftover file of that name is
        // deleted first so the template copy starts clean.
        if (newFile.exists()){
            newFile.delete();
        }

        // Byte-for-byte copy of the template database; a failed copy is only printed, and the
        // table copy below still runs.
        try (FileInputStream fis = new FileInputStream(sqlStudioDbPath); FileOutputStream fos = new FileOutputStream(newFile)) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Connection oldConnection = null;
        Connection newConnection = null;
        Statement oldStatement = null;
        PreparedStatement newStatement = null;
        try {
            // 路径当作数据库名称
            oldConnection = DriverManager.getConnection(SQLite + tempDbPath);
            newConnection = DriverManager.getConnection(SQLite + newFile.getAbsolutePath());
            // Every row of each named table in the temporary database is inserted into the
            // same-named table of the new database, so that table must exist in the template with
            // columns of the same names.
            for (String table: tables){
                oldStatement = oldConnection.createStatement();
                ResultSet resultSet = oldStatement.executeQuery("SELECT * FROM " + formatObject(table));
                // 获取metadata元数据信息，查看ResultSet对象一共有多少列
                ResultSetMetaData metaData = resultSet.getMetaData();
                int columnCount = metaData.getColumnCount();

                // 拼接批量插入的sql

                String columns = "";
                String placeHolders = "";
                List<String>  listColumnTypes = new ArrayList<>();
                // Builds the column list and one placeholder per column in result order; columns
                // id and name give INSERT INTO "t" ( "id", "name" ) VALUES ( ?, ? ).
                for (int i = 1; i <= columnCount; i++) {

                    columns += formatObject(metaData.getColumnName(i));
                    placeHolders += "?";
                    if (i < columnCount) {
                        columns += ", ";
                        placeHolders += ", ";
                    }
                    // The declared type name, lowercased below, decides how each value of the
                    // column is bound.
                    String columnTypeName = metaData.getColumnTypeName(i);
                    listColumnTypes.add(columnTypeName);
                }
                String insertSql = "INSERT INTO %s ( %s ) VALUES ( %s )";
                String formatSql = String.format(insertSql, formatObject(table), columns, placeHolders);

                newStatement = newConnection.prepareStatement(formatSql);

                boolean isHasData = false;
                while (resultSet.next()) {
                    isHasData = true;
                    for (int i = 1; i <= columnCount; i++){

                        // Types are matched by substring in this order. VARCHAR(64) binds as a
                        // string, INTEGER and BIGINT as long, and REAL as float. A type matching
                        // none, such as BLOB or an empty declared type, goes to setObject.
                        String columnTypeName = listColumnTypes.get(i - 1).toLowerCase();
                        Object value = resultSet.getObject(i);
                        if (columnTypeName.contains("text") || columnTypeName.contains("varchar") || columnTypeName.contains("character")) {
                            newStatement.setString(i, (String) value);
                        }
                        else if (columnTypeName.contains("int")) {
                            if (value == null){
                                newStatement.setNull(i, Types.BIGINT);
                            }else {
                                // The value is parsed from its string form, so 42 becomes "42" and
                                // then 42L.
                                newStatement.setLong(i, Long.parseLong(String.valueOf(value)));
                            }
                        }
                        else if (columnTypeName.contains("float") || columnTypeName.contains("double") || columnTypeName.contains("decimal") || columnTypeName.contains("real")) {
                            if (value == null){
                                newStatement.setNull(i, Types.FLOAT);
                            }else {
                                // Parsed from text and bound as a float, so a double value is
                                // narrowed to float precision.
                                newStatement.setFloat(i, Float.parseFloat(String.valueOf(value)));
                            }
                        }
                        else if (columnTypeName.contains("date") || columnTypeName.contains("time") || columnTypeName.contains("datetime")|| columnTypeName.contains("timestamp")) {
                            if (!(value instanceof Long)){
                                // Null, text timestamps and int-sized numbers are copied as they are.
                                newStatement.setObject(i, value);
                            }else {
                                // A Long is read as milliseconds since the epoch and bound as a
                                // java.sql.Date.
                                newStatement.setDate(i, new Date((Long) value));
                            }
                        }
                        else {
                            newStatement.setObject(i, value);
                        }

                    }
                    // 将SQL语句添加到批处理中
                    newStatement.addBatch();
                }
                // An empty table adds no batch entries, so executeBatch runs only when at least
                // one row was read.
                if (isHasData) {
                    // 执行批处理语句
                    newStatement.executeBatch();
                    newStatement.clearBatch();
                }
                resultSet.close();
                // Both statements are closed at the end of each table, and the next iteration
                // creates new ones.
                dbClose(null, oldStatement);
                dbClose(null, newStatement);
            }
            // 关闭
            dbClose(oldConnection, oldStatement);
            dbClose(newConnection, newStatement);

            // 判断临时文件是否被删除
            if (tempFile.delete()) {
                // 重命名并替换
                if (newFile.renameTo(tempFile)) {
                    File realFile = new File(realDbPath);
                    File realParentFile = realFile.getParentFile();
                    if (tempParentFile.renameTo(realParentFile))System.out.println("plan 2 sql upgrade completed");
                }
            }
        }catch (Exception e){
            // Any failure is printed twice, as stack trace and as message, and is not rethrown.
            e.printStackTrace();
            System.out.println(e.getMessage());
        }finally {
            // 关闭数据库连接
            dbClose(oldConnection, oldStatement);
            dbClose(newConnection, newStatement);
            System.out.println("sql execution is completed");
        }
    }

    /**
     * Wraps a name in double quotes and doubles any quote inside, so my"t becomes "my""t"; a null
     * name throws NullPointerException.
     */
    public static String formatObject(String name) {
        // 标识符中的双引号需要转义
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

}
