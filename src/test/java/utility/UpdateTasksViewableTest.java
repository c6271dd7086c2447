/*
 * Tests UpdateTasksViewable against in-memory H2 databases built from the same schema script. The
 * first test seeds views and task rows, runs main twice, then compares every row of
 * TASKS_VIEWABLE, so the result shows both which views get the orphan-account tasks and that a
 * second run adds nothing. The second test runs a separately loaded copy of the class. Its
 * settings are served from strings, which shows that a plain password is used when
 * enRole.properties has no encrypted key.
 */
package utility;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class UpdateTasksViewableTest {

   /**
    * The test settings hold the password "enrole-test" encrypted under "test-key", so the run
    * reaches the database only when it decrypts it.
    */
   @Test
   public void addsOrphanTasksOnceToViewsWithoutThem() throws Exception {
      // EncryptionManager.decrypt reads this property on each call, so it must be set before main
      // runs. It stays set for the rest of the JVM.
      System.setProperty("encryption.key", "test-key");
      // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive for the JVM, so a connection
      // main opens to the same URL sees these rows.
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
         // The second run must change nothing, because the expected list below holds each task
         // only once per view.
         UpdateTasksViewable.main(new String[0]);

         List<String> rows = new ArrayList<>();
         ResultSet rs = stmt.executeQuery("SELECT VIEW_ID, TASK_ID, VIEWABLE FROM enrole.TASKS_VIEWABLE ORDER BY VIEW_ID, TASK_ID");
         while (rs.next()) {
            rows.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getString(3));
         }
         // View 1 gets no rows, and view 8 keeps only its seeded row. Views 3 and 7 each gain the
         // four orphan-account tasks with N, while view 7's CHANGE_PASSWORD row stays Y. ORDER BY
         // VIEW_ID, TASK_ID fixes the order for the list comparison.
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

   /** Without the encrypted key in enRole.properties, the password is used as it stands. */
   @Test
   public void usesPasswordAsItStandsWhenEncryptedKeyIsMissing() throws Exception {
      try (Connection con = DriverManager.getConnection("jdbc:h2:mem:plain;DB_CLOSE_DELAY=-1", "enrole", "enrole");
           Statement stmt = con.createStatement()) {
         stmt.execute("RUNSCRIPT FROM 'stubs/enrole-schema.sql'");
         insert(con, "INSERT INTO enrole.VIEW_DEFINITION (ID, NAME) VALUES (?, ?)", 3, "Help Desk");
         Map<String, String> files = new HashMap<>();
         files.put("enRoleDatabase.properties", "database.jdbc.driver=org.h2.Driver\n"
               + "database.jdbc.driverUrl=jdbc:h2:mem:plain;DB_CLOSE_DELAY=-1\n"
               + "database.db.user=enrole\ndatabase.db.password=enrole\n");
         // Empty text gives no encrypted-key entry, so the password enrole must reach the database
         // as it stands.
         files.put("enRole.properties", "");

         // The (Object) cast passes the array as main's single argument instead of spreading it as
         // varargs.
         new SettingsLoader(files).loadClass(UpdateTasksViewable.class.getName())
               .getMethod("main", String[].class).invoke(null, (Object) new String[0]);

         ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM enrole.TASKS_VIEWABLE WHERE VIEW_ID = 3");
         rs.next();
         // Four rows means view 3 got each of the four orphan-account tasks.
         assertEquals(4, rs.getInt(1));
      }
   }

   private static void insert(Connection con, String sql, Object... row) throws SQLException {
      try (PreparedStatement stmt = con.prepareStatement(sql)) {
         for (int i = 0; i < row.length; i++) {
            // JDBC parameters are 1-based, so row[0] binds to the first placeholder.
            stmt.setObject(i + 1, row[i]);
         }
         stmt.executeUpdate();
      }
   }

   /**
    * Defines its own copy of UpdateTasksViewable, whose settings lookups then come here and are
    * served from the given text.
    */
   private static class SettingsLoader extends ClassLoader {
      private final Map<String, String> files;

      SettingsLoader(Map<String, String> files) {
         super(UpdateTasksViewableTest.class.getClassLoader());
         this.files = files;
      }

      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
         if (!name.equals(UpdateTasksViewable.class.getName())) {
            // Every other class comes from the parent, so shared types are the same on both sides.
            return super.loadClass(name, resolve);
         }
         // The copy is defined only once, because a second defineClass for the same name in this
         // loader would throw LinkageError.
         Class<?> copy = findLoadedClass(name);
         if (copy == null) {
            // The bytes come from the parent, because this loader's own getResourceAsStream is
            // overridden to serve settings.
            try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
               byte[] bytes = in.readAllBytes();
               copy = defineClass(name, bytes, 0, bytes.length);
            } catch (IOException ex) {
               throw new ClassNotFoundException(name, ex);
            }
         }
         return copy;
      }

      @Override
      public InputStream getResourceAsStream(String name) {
         // Every lookup is answered from the map, so each name the copied class asks for must be a
         // key in it.
         return new ByteArrayInputStream(files.get(name).getBytes(StandardCharsets.ISO_8859_1));
      }
   }
}
