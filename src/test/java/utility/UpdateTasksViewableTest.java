package utility;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UpdateTasksViewableTest {

   /**
    * The test settings hold the password "enrole-test" encrypted under "test-key", so the run
    * reaches the database only when it decrypts it.
    */
   @Test
   public void addsOrphanTasksOnceToViewsWithoutThem() throws Exception {
      System.setProperty("encryption.key", "test-key");
      try (Connection con = DriverManager.getConnection("jdbc:h2:mem:enrole;DB_CLOSE_DELAY=-1", "enrole", "enrole-test");
           Statement stmt = con.createStatement()) {
         stmt.execute("RUNSCRIPT FROM 'stubs/enrole-schema.sql'");
         String view = "INSERT INTO enrole.VIEW_DEFINITION (ID, NAME) VALUES (?, ?)";
         insert(con, view, 1, "System");
         insert(con, view, 3, "Help Desk");
         insert(con, view, 7, "Auditor");
         insert(con, view, 8, "Approver");
         String task = "INSERT INTO enrole.TASKS_VIEWABLE (TASK_ID, VIEW_ID, VIEWABLE) VALUES (?, ?, ?)";
         insert(con, task, "CHANGE_PASSWORD", 7, "Y");
         insert(con, task, "MANAGE_ORPHAN_ACCOUNTS-DELETE_ORPHAN_ACCOUNT", 8, "Y");

         UpdateTasksViewable.main(new String[0]);
         UpdateTasksViewable.main(new String[0]);

         List<String> rows = new ArrayList<>();
         ResultSet rs = stmt.executeQuery("SELECT VIEW_ID, TASK_ID, VIEWABLE FROM enrole.TASKS_VIEWABLE ORDER BY VIEW_ID, TASK_ID");
         while (rs.next()) {
            rows.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getString(3));
         }
         assertEquals(Arrays.asList(
               "3 MANAGE_ORPHAN_ACCOUNTS N",
               "3 MANAGE_ORPHAN_ACCOUNTS-ASSIGN_ORPHAN_ACCOUNT N",
               "3 MANAGE_ORPHAN_ACCOUNTS-DELETE_ORPHAN_ACCOUNT N",
               "3 MANAGE_ORPHAN_ACCOUNTS-SUSPEND_ORPHAN_ACCOUNT N",
               "7 CHANGE_PASSWORD Y",
               "7 MANAGE_ORPHAN_ACCOUNTS N",
               "7 MANAGE_ORPHAN_ACCOUNTS-ASSIGN_ORPHAN_ACCOUNT N",
               "7 MANAGE_ORPHAN_ACCOUNTS-DELETE_ORPHAN_ACCOUNT N",
               "7 MANAGE_ORPHAN_ACCOUNTS-SUSPEND_ORPHAN_ACCOUNT N",
               "8 MANAGE_ORPHAN_ACCOUNTS-DELETE_ORPHAN_ACCOUNT Y"), rows);
      }
   }

   private static void insert(Connection con, String sql, Object... row) throws SQLException {
      try (PreparedStatement stmt = con.prepareStatement(sql)) {
         for (int i = 0; i < row.length; i++) {
            stmt.setObject(i + 1, row[i]);
         }
         stmt.executeUpdate();
      }
   }
}
