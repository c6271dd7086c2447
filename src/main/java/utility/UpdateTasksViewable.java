/*
 * Reads connection settings from two classpath properties files, then connects over JDBC and
 * checks each selected view definition for orphan-account tasks. Processing is one pass: each view
 * row drives one TASKS_VIEWABLE lookup and, when needed, one batch of four inserts. The connection
 * fields are shared state: loadProperties writes them and updateTasksViewableTable reads them.
 * update therefore calls the loader first and only continues when it returns true. Progress goes
 * to standard output and failures to standard error.
 */
package utility;

import com.ibm.itim.util.EncryptionManager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The UpdateTasksViewable class adds the TASK_ID's related to Manage Orphan Accounts
 * functionality based on the entries from the VIEW_DEFINITION table.
 * 
 * For every view whose ID is not in (1,2,4,5,6) and which has no Manage Orphan Accounts
 * task yet, this adds an N entry to the TASKS_VIEWABLE table for the tasks 
 * "MANAGE_ORPHAN_ACCOUNTS", "MANAGE_ORPHAN_ACCOUNTS-ASSIGN_ORPHAN_ACCOUNT","MANAGE_ORPHAN_ACCOUNTS-DELETE_ORPHAN_ACCOUNT",
 * "MANAGE_ORPHAN_ACCOUNTS-SUSPEND_ORPHAN_ACCOUNT".
 */
public class UpdateTasksViewable {

   /**
    * Keys looked up in enRoleDatabase.properties, except the encryption flag, which is read from
    * enRole.properties.
    */
   private static final String JDBC_DRIVER_PROP = "database.jdbc.driver";
   private static final String DATABASE_USER_PROP = "database.db.user";
   private static final String DATABASE_PASSWORD_PROP = "database.db.password";
   private static final String DRIVER_URL_PROP = "database.jdbc.driverUrl";
   private static final String IS_PASSWORD_ENCRYPTED_PROP = "enrole.password.database.encrypted";
   private static final String ENROLE_PROPS ="enRole.properties";
   private static final String ENROLE_DATABSE_PROPS ="enRoleDatabase.properties";

   
   /**
    * Filled by loadProperties and read by updateTasksViewableTable; databaseUser is both the login
    * name and the schema prefix of every table name in the SQL.
    */
   private String jdbcDriver;
   private String databaseUser;
   private String databasePassword;
   private String driverURL;
   /**
    * Stays "false" unless enRole.properties sets the flag; only a case-insensitive match of "true"
    * leads to decryption.
    */
   private String isPasswordEncrypted = "false";

   
   /**
    * Skipping the table update when loading fails keeps it from running with unset connection
    * fields.
    */
   public void update(){
      if(loadProperties()) {
         updateTasksViewableTable();
      }
   }
   
   
   /**
    * Loads the parameters needed to establish a connection to the enRole DB
    */
   private boolean loadProperties() {
      Properties databaseProperties = new Properties();
      Properties enRoleProperties = new Properties();

      InputStream databasePropertiesStream = null;
      InputStream enrolePropertiesStream = null;
      try {
         // Both files are resolved through the class loader, so they must be on the classpath
         // rather than in the working directory.
         databasePropertiesStream = getClass().getClassLoader().getResourceAsStream(ENROLE_DATABSE_PROPS);
         databaseProperties.load(databasePropertiesStream);
         enrolePropertiesStream = getClass().getClassLoader().getResourceAsStream(ENROLE_PROPS);
         enRoleProperties.load(enrolePropertiesStream);
      } catch (IOException ex) {
         System.err.println("IOException occurred reading properties file: " + ex.getMessage());
         // Returning false makes update stop before any database work.
         return false;
      } finally {
         // The streams are closed whether loading succeeded or failed; close errors are ignored
         // because the values are already read or abandoned.
         if (databasePropertiesStream != null) {
            try {databasePropertiesStream.close();}catch (IOException ignore) {}
         }
         if (enrolePropertiesStream != null) {
            try {enrolePropertiesStream.close();}catch (IOException ignore) {}
         }
      }
      jdbcDriver = databaseProperties.getProperty(JDBC_DRIVER_PROP);
      databaseUser = databaseProperties.getProperty(DATABASE_USER_PROP);
      databasePassword = databaseProperties.getProperty(DATABASE_PASSWORD_PROP);
      driverURL = databaseProperties.getProperty(DRIVER_URL_PROP);
      // This replaces the "false" default with whatever enRole.properties holds for this key, if any.
      isPasswordEncrypted = enRoleProperties.getProperty(IS_PASSWORD_ENCRYPTED_PROP, isPasswordEncrypted);
      return true;
   }

   /**
    * Logic to add the missing row to TASKS_VIEWABLE table if there are any  
    */
   private void updateTasksViewableTable() {
      Connection con = null;
      Statement view_definition_select_stmt = null;
      PreparedStatement tasks_viewable_select_stmt = null;
      Statement tasks_viewable_insert_stmt = null;
      ResultSet view_definition_rs = null;      

      // The schema name is concatenated into the SQL rather than bound, because JDBC parameters
      // can only stand for values, not identifiers.
      String view_definition_select_query = "SELECT ID, NAME FROM " + databaseUser +
                                            ".VIEW_DEFINITION WHERE ID NOT IN (1,2,4,5,6)";
      
      // Prepared once and re-run for each view with a new VIEW_ID bound.
      String tasks_viewable_select_query = "SELECT TASK_ID FROM " + databaseUser +
                                            ".TASKS_VIEWABLE WHERE VIEW_ID= ?";

      // If password is encrypted, we must decrypt it before use
      if (isPasswordEncrypted.equalsIgnoreCase("true")) {
         EncryptionManager eManager = EncryptionManager.getInstance();
         // The decrypted text replaces the stored value in the field; update reloads the
         // properties before each call, so a second run starts again from the stored value.
         databasePassword = eManager.decrypt(databasePassword);
      }

      try {

         System.out.println("\nUtility Excecution Started...");
         // Establish a connection to the database
         Class.forName(jdbcDriver);
         con = DriverManager.getConnection(driverURL, databaseUser,
               databasePassword);
         // No commit call is made anywhere, so the inserts rely on auto-commit to persist, and
         // rows written for earlier views remain if a later view fails.
         con.setAutoCommit(true);
         view_definition_select_stmt = con.createStatement();
         tasks_viewable_select_stmt = con.prepareStatement(tasks_viewable_select_query);
         tasks_viewable_insert_stmt = con.createStatement();
         // This result set stays open while the other two statements run; re-executing a statement
         // closes its previous result set, which is why three separate statement objects are used.
         view_definition_rs = view_definition_select_stmt.executeQuery(view_definition_select_query);
         
         while (view_definition_rs.next()) {
            int view_id = view_definition_rs.getInt("ID");
            ResultSet task_id_rs = null;
            try {
              tasks_viewable_select_stmt.setInt(1, view_id);
              task_id_rs = tasks_viewable_select_stmt.executeQuery();
              boolean tasksExists = false;
              while(task_id_rs.next()) {
                 String task_id = task_id_rs.getString("TASK_ID");
                 // A substring match means any one task containing MANAGE_ORPHAN_ACCOUNTS marks
                 // the view as done. For example, a view holding only
                 // MANAGE_ORPHAN_ACCOUNTS-DELETE_ORPHAN_ACCOUNT gets none of the other three rows.
                 if (task_id.indexOf("MANAGE_ORPHAN_ACCOUNTS")!=-1) {
                    tasksExists = true;
                    break;
                 }
              }
              if(!tasksExists){
                 System.out.println("\nManage Orphan Accounts related task ids are missing for \""+view_definition_rs.getString("NAME")+"\" view");
                 System.out.println("Inserting task ids in TASKS_VIEWABLE table for \""+view_definition_rs.getString("NAME")+"\" view");

                 // The view ID comes from an integer column, so splicing it into the SQL text
                 // yields a plain number; view 7 produces VALUES ('MANAGE_ORPHAN_ACCOUNTS',7,'N').
                 tasks_viewable_insert_stmt.addBatch("INSERT INTO " + databaseUser +
                  ".TASKS_VIEWABLE (TASK_ID, VIEW_ID, VIEWABLE) VALUES ('MANAGE_ORPHAN_ACCOUNTS'," + view_id + ",'N')");
                 tasks_viewable_insert_stmt.addBatch("INSERT INTO " + databaseUser +
                  ".TASKS_VIEWABLE (TASK_ID, VIEW_ID, VIEWABLE) VALUES ('MANAGE_ORPHAN_ACCOUNTS-ASSIGN_ORPHAN_ACCOUNT'," + view_id + ",'N')");
                 tasks_viewable_insert_stmt.addBatch("INSERT INTO " + databaseUser +
                  ".TASKS_VIEWABLE (TASK_ID, VIEW_ID, VIEWABLE) VALUES ('MANAGE_ORPHAN_ACCOUNTS-DELETE_ORPHAN_ACCOUNT'," + view_id + ",'N')");
                 tasks_viewable_insert_stmt.addBatch("INSERT INTO " + databaseUser +
                  ".TASKS_VIEWABLE (TASK_ID, VIEW_ID, VIEWABLE) VALUES ('MANAGE_ORPHAN_ACCOUNTS-SUSPEND_ORPHAN_ACCOUNT'," + view_id + ",'N')");
          
                 // The batch is sent once per view, so the four rows for one view go out together.
                 tasks_viewable_insert_stmt.executeBatch();
                 System.out.println("Rows inserted successfully");
              }
            } finally {
               // Clearing the batch and parameters after every view keeps one view's pending
               // inserts or bound ID from carrying over to the next iteration.
               try {tasks_viewable_insert_stmt.clearBatch();} catch (SQLException ignore) {}
               if (task_id_rs != null) {
                  try {task_id_rs.close();} catch (SQLException ignore) {}
               }
               try {tasks_viewable_select_stmt.clearParameters();} catch (SQLException ignore) {}
            }
         }
         System.out.println("\nUtility Excecution Completed Successfully\n");
      } catch (ClassNotFoundException ex) {
         System.err.println("Unable to load driver class: " + ex.getMessage());
         ex.printStackTrace();
      } catch (SQLException sq) {
         System.err.println("SQL exception while executing the SQL commands: "
               + sq.getMessage());
         sq.printStackTrace();
      } finally {
         // Resources close in reverse order of creation, each guarded for null because the failure
         // may have come before it was created.
         if (tasks_viewable_insert_stmt != null) {
            try {tasks_viewable_insert_stmt.close();}
            catch (SQLException ignore) {}
         }
         if (tasks_viewable_select_stmt != null) {
            try {tasks_viewable_select_stmt.close();}
            catch (SQLException ignore) {}
         }
         if (view_definition_rs != null) {
            try {view_definition_rs.close();}
            catch (SQLException ignore) {}
         }
         if (view_definition_select_stmt != null) {
            try {view_definition_select_stmt.close();}
            catch (SQLException ignore) {}
         }
         if (con != null) {
            try {con.close();}
            catch (SQLException ignore) {}
         }
      }
   }

   /**
    * Any exception escaping update is printed here rather than left uncaught.
    */
   public static void main(String[] args) {
      try {
    	  UpdateTasksViewable utv = new UpdateTasksViewable();
    	  utv.update();
      } catch (Exception e) {
      	e.printStackTrace();
      }
   }
}
