/*
 * Runs TwgQuery end to end as a separate JVM, writing one command per line to its stdin and
 * checking the reply lines on its stdout. One H2 database in the temp directory is built before
 * any test, and each child reaches it through the ibmi.h2 property.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.Writer;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts TwgQuery as its caller does, a child process, on the IBM i stand-in over a small H2 database. */
class TwgQueryTest {
    @TempDir static Path dir;
    static String h2;

    @BeforeAll static void database() throws Exception {
        h2 = "jdbc:h2:" + dir.resolve("db") + ";MODE=DB2";
        try (Connection c = DriverManager.getConnection(h2, "QUSER", "secret"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE T(ID INT, NAME CHAR(6), NOTE VARCHAR(9))");
            // Row 1 holds a non-ASCII name and a tab inside NOTE. Row 2 leaves NAME and NOTE NULL,
            // so the tests can check encoding, tab handling and empty output for NULL.
            s.execute("INSERT INTO T VALUES (1, 'Iñés', 'a' || CHAR(9) || 'b'), (2, NULL, NULL)");
        }
    }

    static Process start(String pwd) throws Exception {
        // The child runs on the test's own java binary and classpath, so it loads the same driver
        // and H2 classes.
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dibmi.h2=" + h2, "-cp", System.getProperty("java.class.path"), "TwgQuery", "localhost", "QUSER");
        pb.environment().put("TWG_IBMI_PWD", pwd);
        // Inheriting stderr shows the child's diagnostics in the test log, and stderr can never
        // fill up a pipe that nobody reads.
        return pb.redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    /** Writes the lines to the program's stdin, closes it and returns all it wrote on stdout. */
    static List<String> run(String pwd, String... lines) throws Exception {
        Process p = start(pwd);
        // Closing stdin here ends the input, so the child can finish and the stream read below can
        // end.
        try (Writer w = p.outputWriter(UTF_8)) { for (String l : lines) w.write(l + "\n"); }
        return p.inputReader(UTF_8).lines().toList();
    }

    @Test void wrongPasswordGivesOneConnLine() throws Exception {
        List<String> out = run("wrong", "SELECT ID FROM T");
        assertEquals(1, out.size());
        assertTrue(out.get(0).startsWith("CONN\t"), out.get(0));
    }

    @Test void oneValueQuery() throws Exception {
        // Expects the first column of the first row, then an empty value both when no row matches
        // and when the value is NULL.
        assertEquals(List.of("OK\t1", "OK\t", "OK\t"), run("secret",
            "SELECT ID FROM T ORDER BY ID", "SELECT ID FROM T WHERE ID = 9", "SELECT NAME FROM T WHERE ID = 2"));
    }

    @Test void rowsQuery() throws Exception {
        assertEquals(List.of("OK\tID\u001FNAME\u001FNOTE\u001E1\u001FIñés\u001Fa b\u001E2\u001F\u001F"),
            run("secret", "@ROWS SELECT ID, NAME, NOTE FROM T ORDER BY ID"));
    }

    @Test void rowsQueryStopsAt500Rows() throws Exception {
        String out = run("secret", "@ROWS SELECT X FROM SYSTEM_RANGE(1, 501)").get(0);
        // Between the header and 500 rows there are 500 separators, and the closing "500" shows
        // that row 501 was dropped.
        assertEquals(500, out.chars().filter(ch -> ch == '\u001E').count());
        assertTrue(out.endsWith("\u001E500"));
    }

    @Test void sleepPausesWithoutReply() throws Exception {
        Process p = start("secret");
        BufferedReader r = p.inputReader(UTF_8);
        try (Writer w = p.outputWriter(UTF_8)) { w.write("SELECT 1 FROM T\n@SLEEP 1000\nSELECT 2 FROM T\n"); }
        assertEquals("OK\t1", r.readLine());
        long t = System.nanoTime();
        assertEquals("OK\t2", r.readLine());
        // The bound is 900 ms rather than 1000 ms, to leave room for timer slack.
        assertTrue(System.nanoTime() - t > 900_000_000L);
        assertNull(r.readLine());
    }

    @Test void failingQueryGivesErrAndSessionGoesOn() throws Exception {
        List<String> out = run("secret", "SELECT * FROM NOSUCH", "", "SELECT ID FROM T ORDER BY ID");
        // Three input lines give only two replies because the blank line gets no answer.
        assertEquals(2, out.size());
        assertTrue(out.get(0).startsWith("ERR\t"), out.get(0));
        assertEquals("OK\t1", out.get(1));
    }
}
