-- georepo_meta: layers, workspace permissions and owners, diff layers, OWS access log.

CREATE TABLE IF NOT EXISTS datasets (
  id serial PRIMARY KEY,
  workspace text NOT NULL,
  featuretype text,
  layer text,
  filetype text,
  srid integer,
  filename text,
  geometrytype text,
  inserted timestamp,
  lastupdated timestamp
);

-- rights: permission name of a user on a workspace
CREATE TABLE IF NOT EXISTS workspaces (
  userid integer NOT NULL,
  workspace text NOT NULL,
  rights text NOT NULL
);

CREATE TABLE IF NOT EXISTS workspacesecrets (
  workspace text NOT NULL,
  secret text NOT NULL
);

CREATE TABLE IF NOT EXISTS workspaceowners (
  dataworkspace text NOT NULL,
  diffworkspace text,
  createdby integer NOT NULL
);

CREATE TABLE IF NOT EXISTS difftables (
  difflayername text,
  diffworkspace text,
  datalayername text,
  dataworkspace text
);

CREATE TABLE IF NOT EXISTS owsaccesslog (
  ip text,
  username text,
  workspace text,
  servicetype text,
  request text,
  pxwidth text,
  pxheight text,
  params text,
  useragent text
);
