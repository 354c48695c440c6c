-- georepo_data: layer tables gd_<id> are made by the server itself.

-- Fills the temporary table tbl (made by PostgisInput from the CSV headers)
-- from <datadir>/data/000tmp/<filename>: CSV with header, UTF-8.
CREATE OR REPLACE FUNCTION import_csv_file_to_temp_table(tbl text, filename text, delim text, datadir text)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
  EXECUTE format('COPY %I FROM %L WITH (FORMAT csv, HEADER true, DELIMITER %L, ENCODING %L)',
                 tbl, datadir || '/data/000tmp/' || filename, delim, 'UTF8');
END;
$$;
