// Stand-in for the host platform's database: one in-memory H2 database, created on first use from
// schema.sql on the class path. The start class and tests load their data scripts with load.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;

public class DB {
    private static final String URL = "jdbc:h2:mem:tda;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;"
            + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=LEVEL,COUNT,ROWID";
    private static Connection connection;

    private static Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(URL);
            try (InputStream in = DB.class.getResourceAsStream("/schema.sql")) {
                connection.createStatement().execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new SQLException(e);
            }
        }
        return connection;
    }

    /** Empties the database, creates the tables again and runs the data script at the path. */
    public static void load(String script) throws IOException, SQLException {
        if (connection != null) {
            connection.createStatement().execute("DROP ALL OBJECTS");
            connection.close();
            connection = null;
        }
        connection().createStatement().execute(Files.readString(Path.of(script)));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(sql, Arrays.asList(params));
    }

    public static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }

    public static void execute(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + "\n" + sql, e);
        }
    }
}
