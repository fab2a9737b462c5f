/*
 * Turns a SQL script file into a list of statements. readDbFile reads the file line by line and
 * drops full-line comments. spliteSqls then cuts the text at each top-level semicolon, keeping
 * quoted text, comments, dollar-quoted bodies and trigger bodies whole.
 */
package com.rennedex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReadDbFileUtil {

    // A PostgreSQL dollar quote, $$ or $tag$, that opens and closes a function body.
    private static final Pattern DOLLAR_QUOTE = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)?\\$");

    public static String readDbFile(String sqlFile) throws Exception {
        StringBuilder result = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(sqlFile))) {
            String temp;
            while ((temp = reader.readLine()) != null) {
                // Only lines that begin exactly with "-- " are dropped; an indented or "--x"
                // comment stays, and the splitter later skips it as a comment span. Every line
                // ending becomes System.lineSeparator().
                if (!temp.startsWith("-- ")){
                    result.append(temp).append(System.lineSeparator());
                }
            }
        }catch (IOException e){
            System.out.println("Read sql file failed." );
            e.printStackTrace();
           // The failure is printed and then rethrown to the caller.
           throw e;
        }
        return result.toString();
    }

    public static List<String> spliteSqls(String path) throws Exception {
        List<String> list = new ArrayList<>();
        String sqls = readDbFile(path);
        // Text with no semicolon is returned as one element even when blank, so an empty file
        // yields a list holding one empty string.
        if (sqls.contains(";")){
            // The split happens at each semicolon outside quotes, comments, dollar-quoted bodies
            // and a trigger's BEGIN ... END block, so such a statement stays whole.
            List<String> split = new ArrayList<>();
            StringBuilder sql = new StringBuilder();
            Matcher dollar = DOLLAR_QUOTE.matcher(sqls);
            boolean trigger = false;
            int depth = 0;
            for (int i = 0; i < sqls.length(); i++){
                char c = sqls.charAt(i);
                String close = null;
                int from = i + 1;
                // close is the text that ends a span and from is where the search for it starts;
                // for $fn$ the search starts after the opening tag, so the tag is not taken as its
                // own end.
                if (c == '\'' || c == '"') close = String.valueOf(c);
                else if (sqls.startsWith("--", i)) close = "\n";
                else if (sqls.startsWith("/*", i)) { close = "*/"; from = i + 2; }
                else if (c == '$' && dollar.region(i, sqls.length()).lookingAt()) { close = dollar.group(); from = dollar.end(); }
                int end = i + 1;
                if (close != null) {
                    int at = sqls.indexOf(close, from);
                    // An unclosed span runs to the end of the text.
                    end = at < 0 ? sqls.length() : at + close.length();
                } else if (Character.isJavaIdentifierStart(c)) {
                    while (end < sqls.length() && Character.isJavaIdentifierPart(sqls.charAt(end))) end++;
                    String word = sqls.substring(i, end).toUpperCase();
                    // Words inside spans never reach here. For CREATE TRIGGER t AFTER INSERT ON a
                    // BEGIN UPDATE b SET x = 1; END; depth becomes 1 at BEGIN and the inner
                    // semicolon is kept; END returns depth to 0, so the last semicolon splits.
                    if (word.equals("TRIGGER")) trigger = true;
                    else if (trigger && (word.equals("BEGIN") || word.equals("CASE"))) depth++;
                    else if (depth > 0 && word.equals("END")) depth--;
                } else if (c == ';' && depth == 0) {
                    // The semicolon itself is not kept, and the trigger flag resets for the next
                    // statement.
                    split.add(sql.toString());
                    sql.setLength(0);
                    trigger = false;
                    continue;
                }
                sql.append(sqls, i, end);
                // The loop's i++ then lands on end, the first character after the consumed token.
                i = end - 1;
            }
            split.add(sql.toString());
            for (String s:split){
                // Trailing text after the last semicolon is kept, and pieces that are only
                // whitespace are dropped.
                if (s!=null && !s.trim().isEmpty()) list.add(s);
            }
        } else {
            list.add(sqls);
        }
        return list;
    }

}
