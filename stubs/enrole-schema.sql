-- Stand-in for the identity server's enRole database: just the two tables and columns that
-- UpdateTasksViewable uses, in the schema named after the database user.
CREATE SCHEMA IF NOT EXISTS enrole;
CREATE TABLE IF NOT EXISTS enrole.VIEW_DEFINITION (ID INTEGER PRIMARY KEY, NAME VARCHAR(256));
CREATE TABLE IF NOT EXISTS enrole.TASKS_VIEWABLE (TASK_ID VARCHAR(256), VIEW_ID INTEGER, VIEWABLE CHAR(1));
