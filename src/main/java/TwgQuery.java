import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/** Servidor de consultas: conecta una vez a IBM i (clave en TWG_IBMI_PWD) y
 *  resuelve SELECTs por stdin/stdout. Protocolo: entrada, una consulta por línea
 *  (si empieza por "@ROWS " se devuelven los nombres de columna y hasta 500 filas
 *  en lugar del primer valor; "@SLEEP <ms>" hace una pausa);
 *  salida: una línea por consulta: "OK\t<valor>" | "OK\t<filas ..." | "ERR\t<mensaje>",
 *  o "CONN\t<mensaje>" si falla la conexión.
 */
public class TwgQuery {
    /**
     * Tabs and line breaks are replaced so each reply stays on one line and the tab after
     * OK/ERR/CONN remains the only field separator; null becomes "".
     */
    static String clean(String s) {
        if (s == null) return "";
        return s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    public static void main(String[] args) throws Exception {
        String host = args[0], user = args[1];
        String pwd = System.getenv("TWG_IBMI_PWD");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        Connection c;
        try {
            c = DriverManager.getConnection(
                "jdbc:as400://" + host + ";prompt=false;errors=full;login timeout=20", user, pwd);
        } catch (SQLException e) {
            out.println("CONN\t" + clean(e.getMessage()));
            return;
        }
        try {
            String line;
            while ((line = in.readLine()) != null) {
                // Blank lines get no reply, so the caller must not wait for one.
                if (line.trim().isEmpty()) continue;
                if (line.startsWith("@SLEEP ")) {  // pausa los milisegundos indicados
                    // A non-numeric value throws out of the loop, ending the process after finally
                    // closes the connection.
                    Thread.sleep(Long.parseLong(line.substring(7).trim()));
                    continue;
                }
                boolean rows = false;
                if (line.startsWith("@ROWS ")) { rows = true; line = line.substring(6); }
                try (Statement s = c.createStatement(); ResultSet r = s.executeQuery(line)) {
                    if (rows) {
                        ResultSetMetaData meta = r.getMetaData();
                        int n = meta.getColumnCount();
                        StringBuilder sb = new StringBuilder();
                        for (int i = 1; i <= n; i++) sb.append(i > 1 ? "\u001F" : "").append(clean(meta.getColumnName(i)));
                        int cnt = 0;
                        // The limit is checked before next(), so row 501 is never fetched; extra
                        // rows are dropped without notice.
                        while (cnt < 500 && r.next()) {
                            sb.append('\u001E');
                            for (int i = 1; i <= n; i++) {
                                String v = r.getString(i);
                                // SQL NULL and an empty string both come out as "".
                                sb.append(i > 1 ? "\u001F" : "").append(v == null ? "" : clean(v).trim());
                            }
                            cnt++;
                        }
                        out.println("OK\t" + sb);
                    } else {
                        // No rows and a NULL first value both reply "OK\t" with nothing after it.
                        out.println("OK\t" + (r.next() ? clean(r.getString(1)) : ""));
                    }
                } catch (SQLException e) {
                    out.println("ERR\t" + clean(e.getMessage()));
                }
            }
        } finally {
            // Close errors are ignored so they cannot replace an exception already leaving the
            // loop.
            try { c.close(); } catch (Exception ignore) {}
        }
    }
}
