-- Schema of the STAR archive (.starbackup). StarBackup keeps only the lines that start with CREATE,
-- so each statement stands on one line.

-- ---- Records, assets and reference data ----



-- ---- Timesheets ----
CREATE TABLE timesheet_employees(id INTEGER PRIMARY KEY, name TEXT NOT NULL, name_key TEXT NOT NULL UNIQUE)
CREATE TABLE timesheet_weeks(ending TEXT PRIMARY KEY, notes TEXT NOT NULL DEFAULT '')
CREATE TABLE timesheet_hours(ending TEXT NOT NULL, employee_id INTEGER NOT NULL, day INTEGER NOT NULL CHECK(day BETWEEN 0 AND 6), quarters INTEGER NOT NULL CHECK(quarters BETWEEN 0 AND 96), PRIMARY KEY(ending, employee_id, day))
