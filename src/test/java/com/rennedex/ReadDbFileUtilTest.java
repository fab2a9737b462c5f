/*
 * Checks how ReadDbFileUtil.spliteSqls turns a script file into statements: which comment lines it
 * drops, where it splits, which semicolons it keeps, and how it fails on a missing file.
 */
package com.rennedex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReadDbFileUtilTest {

    /**
     * The expected values show that lines read from the file are rejoined with the platform
     * separator, not "\n".
     */
    static final String NL = System.lineSeparator();

    @TempDir
    Path dir;

    @Test
    void dropsCommentLinesSplitsAtSemicolonsAndSkipsBlankPieces() throws Exception {
        Path script = Files.writeString(dir.resolve("s.sql"),
                "-- dropped; with its semicolon\n--kept\ncreate table t(a int);\n ;\ninsert into t values (1);\n\n");
        // "-- " lines vanish along with their semicolons, but "--kept" with no space stays. The
        // lone " ;" piece and the blank tail are skipped. The second statement keeps the line
        // break left after the first semicolon.
        assertEquals(List.of("--kept" + NL + "create table t(a int)", NL + "insert into t values (1)"),
                ReadDbFileUtil.spliteSqls(script.toString()));

        Path noSemicolon = Files.writeString(dir.resolve("one.sql"), "-- only a comment\n");
        // A file with no statement still yields one empty string rather than an empty list.
        assertEquals(List.of(""), ReadDbFileUtil.spliteSqls(noSemicolon.toString()));
    }

    @Test
    void keepsSemicolonsInsideQuotesCommentsBodiesAndTriggersInTheirStatement() throws Exception {
        String literal = "insert into t values ('a;b', \"c;d\") --it's;";
        String trigger = "create trigger g after insert on t begin update t set a = case when 1 then 'x' end; /* ; */ end";
        String function = "create function f() returns trigger as $f$ begin return new; end; $f$ language plpgsql";
        Path script = Files.writeString(dir.resolve("s.sql"), literal + "\n;" + trigger + ";" + function + ";begin;commit;");
        // Semicolons inside quotes, after "--", inside begin...end, inside block comments and
        // inside $f$ bodies stay put, while bare begin and commit are split as statements of their
        // own.
        assertEquals(List.of(literal + NL, trigger, function, "begin", "commit"), ReadDbFileUtil.spliteSqls(script.toString()));
    }

    @Test
    void missingScriptThrows() {
        assertThrows(IOException.class, () -> ReadDbFileUtil.spliteSqls(dir.resolve("missing.sql").toString()));
    }
}
