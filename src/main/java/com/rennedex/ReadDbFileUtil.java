package com.rennedex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReadDbFileUtil {

    public static String readDbFile(String sqlFile) throws Exception {
        StringBuilder result = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(sqlFile))) {
            String temp;
            while ((temp = reader.readLine()) != null) {
                // Only lines starting with "-- " (two dashes then a space) are dropped. Inline
                // comments and lines starting "--" with no space stay in the script.
                if (!temp.startsWith("-- ")){
                    result.append(temp).append(System.lineSeparator());
                }
            }
        }catch (IOException e){
            System.out.println("Read sql file failed." );
            e.printStackTrace();
           // The exception is rethrown after logging so the caller stops instead of running a
           // partial script.
           throw e;
        }
        return result.toString();
    }

    public static List<String> spliteSqls(String path) throws Exception {
        List<String> list = new ArrayList<>();
        String sqls = readDbFile(path);
        if (sqls.contains(";")){
            // The split happens at every semicolon, including ones inside string literals or
            // trigger bodies. A statement with such a semicolon is cut into pieces.
            String[] split = sqls.split(";");
            for (String s:split){
                // Blank pieces, such as the whitespace after the last semicolon, are skipped.
                if (s!=null && !s.trim().isEmpty()) list.add(s);
            }
        } else {
            // A script with no semicolon becomes one statement, even when it is empty.
            list.add(sqls);
        }
        return list;
    }

}
