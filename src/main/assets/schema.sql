-- Schema of the STAR archive (.starbackup). StarBackup keeps only the lines that start with CREATE,
-- so each statement stands on one line.

-- ---- Records, assets and reference data ----



-- ---- Timesheets ----
