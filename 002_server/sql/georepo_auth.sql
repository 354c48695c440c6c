-- georepo_auth: users, app keys and the app settings that are read before the server
-- first saves them (same definitions as AppSettingsRepository.create*Table).
-- appinvoices and geoaccesslog are made by the server before each use.

-- password: lower-case hex SHA-256, e.g. encode(sha256('pw'::bytea), 'hex')
CREATE TABLE IF NOT EXISTS users (
  id serial PRIMARY KEY,
  name text UNIQUE NOT NULL,
  password text NOT NULL,
  email text,
  language text DEFAULT 'de',
  enabled boolean NOT NULL DEFAULT true,
  allowedworkspacecount integer NOT NULL DEFAULT 3,
  resetsecret text
);

CREATE TABLE IF NOT EXISTS appkeys (
  appkey text PRIMARY KEY,
  alias text,
  templatekey text,
  createdby integer NOT NULL,
  createdat timestamp DEFAULT now(),
  activatedat timestamp,
  organisation text,
  ownername text,
  address_street text,
  address_streetnumber text,
  address_postcode text,
  address_city text,
  address_country text,
  mailinghost text,
  mailinguser text,
  mailingpw text,
  storegeoip boolean DEFAULT false
);

CREATE TABLE IF NOT EXISTS appconfigs (
  id serial PRIMARY KEY,
  appkey text NOT NULL UNIQUE, appname text, appnameinternal text, appversion text,
  appicon text, appurl text, georeposearch text, georepoauth text,
  appfooter boolean DEFAULT true, routing boolean DEFAULT false,
  geolocation boolean DEFAULT false, geolocationfeaturesvisible boolean DEFAULT false,
  serverurl text, usecookies boolean DEFAULT false,
  navigationservice text, featurespropertieswindow text, startzoomusercentered boolean, requireauth boolean,
  registerusersonworkspace boolean, namecomponentfeaturedetail text, sliderautostart boolean,
  ispublicapp boolean DEFAULT false, activeaddnewpoiatlocation boolean DEFAULT false,
  defaultleftdrawercomponent text, leftdrawercomponent text, rightdrawercomponent text,
  comments boolean DEFAULT false, documents boolean DEFAULT false, links boolean DEFAULT false,
  bibliography boolean DEFAULT false, pdfdownload text,
  sizelimitimagewidth integer, sizelimitimageheight integer, timezone text, timeformat text,
  settingsdrawer boolean DEFAULT false, defaultsettingspage text,
  fontsize integer, thememode text,
  primarycolor text, secondarycolor text, accentcolor text,
  shortprecisioncoordinates integer, tagssearch boolean DEFAULT false, observationssearch boolean DEFAULT false,
  observationstitle text, openobservations boolean DEFAULT false, aboutpagetitle text,
  isorderapp boolean DEFAULT false, defaultlanguage text
);

CREATE TABLE IF NOT EXISTS applayers (
  layerid serial PRIMARY KEY,
  appkey text NOT NULL,
  id text, name text, icon text, type text, workspace text,
  georeponame text, categories text, tags text, visible boolean DEFAULT false,
  legend boolean DEFAULT false, edit boolean DEFAULT false,
  translate boolean DEFAULT false, clearable boolean DEFAULT false,
  selectable boolean DEFAULT false, navigation boolean DEFAULT false,
  class text, declutter boolean DEFAULT false, searchable boolean DEFAULT false,
  primarylayer boolean DEFAULT false, nameproperty text,
  categoryproperty text, areaproperty text, descriptionproperty text,
  strokecolor text, strokewidth text,
  fillcolor text, properties text, style text, fromlocal boolean
);
CREATE UNIQUE INDEX IF NOT EXISTS uniq_idx_applayers_appkey_id ON applayers (appkey, id);

CREATE TABLE IF NOT EXISTS appbaselayers (
  id serial PRIMARY KEY,
  appkey text UNIQUE NOT NULL,
  baselayers text
);

CREATE TABLE IF NOT EXISTS appdetails (
  id serial PRIMARY KEY,
  appkey text UNIQUE NOT NULL,
  appdetails text
);

CREATE TABLE IF NOT EXISTS appmanifests (
  id serial PRIMARY KEY,
  appkey text UNIQUE NOT NULL,
  manifest text
);

-- nothing in the server writes this table: the feature model (JSON list) of an app
CREATE TABLE IF NOT EXISTS appfeaturemodels (
  appkey text PRIMARY KEY,
  model text NOT NULL
);
