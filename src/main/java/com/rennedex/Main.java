/*
 * Command-line entry that picks an UpdateDbUtil routine from args[0] and passes the later
 * arguments through by position; sqlite takes a sub-command in args[1], and postgresql_enterprise
 * does nothing.
 */
package com.rennedex;

public class Main {
    public static void main( String[] args ) {
        String dbType = args[0];
        if (dbType.equals("postgresql")){
            UpdateDbUtil.updatePgDb(args[1],args[2],args[3],args[4]);
        }else if(dbType.equals("postgresql_enterprise")) {
            // no implementation
        } else if (dbType.equals("sqlite")){
            String cmd = args[1];
            // Any other sqlite sub-command matches no branch, so the program ends without output.
            if ("1".equalsIgnoreCase(cmd)) {
                UpdateDbUtil.updateSQLiteDb(args[2], args[3], args[4],args[5]);
            }
            else if ("2".equalsIgnoreCase(cmd)) {
                UpdateDbUtil.resetSQLynxPassword(args[2], args[3], args[4],args[5], args[6], args[7]);
            }
            else if ("99".equalsIgnoreCase(cmd)) {
                UpdateDbUtil.updateSQLiteDbEnterprise(args[2], args[3], args[4]);
            }
        } else if (dbType.equals("sqlite_enterprise")){
            UpdateDbUtil.updateSQLiteDbEnterprise(args[1], args[2], args[3]);
        }
        else {
            System.out.println("暂时不支持数据库类型!");
        }
    }
}
