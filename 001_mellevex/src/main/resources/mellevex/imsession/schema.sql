-- The tables of a device's database: only the columns that the code reads or writes.
CREATE TABLE IF NOT EXISTS Session (
  SID VARCHAR(128) NOT NULL PRIMARY KEY,
  USERID VARCHAR(64),
  SIGNSTAT CHAR(1),
  IPADDR VARCHAR(64),
  WSID VARCHAR(255),
  SIGNON DATETIME,
  LASTSEEN DATETIME,
  SIGNOFF VARCHAR(32),
  OTHERS VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS Access (
  ID VARCHAR(64) NOT NULL PRIMARY KEY,
  NAME VARCHAR(128),
  RIGHTS VARCHAR(64),
  AGROUP VARCHAR(64),
  RESTRICTSERVER VARCHAR(64) NOT NULL DEFAULT ''
);
CREATE TABLE IF NOT EXISTS Target (
  ID VARCHAR(64) NOT NULL,
  TYPE CHAR(1) NOT NULL,
  AE VARCHAR(64),
  HOST VARCHAR(255),
  PORT INT,
  PROTOCOL CHAR(1),
  DBONLY VARCHAR(3),
  NOOBJECTS VARCHAR(3),
  LICENSES VARCHAR(255),
  VERSION VARCHAR(32),
  PRIMARY KEY (ID, TYPE)
);
CREATE TABLE IF NOT EXISTS Dcstudy (
  STYIUID VARCHAR(128) NOT NULL PRIMARY KEY,
  FOLDER VARCHAR(128) NOT NULL DEFAULT '',
  PNAME VARCHAR(128),
  PID VARCHAR(64),
  ACCNO VARCHAR(64),
  THEDATE VARCHAR(10),
  THETIME VARCHAR(8),
  MODALITY VARCHAR(32),
  INSTNAME VARCHAR(128),
  STYDESCR VARCHAR(128),
  MAINST INT,
  RCVDATE VARCHAR(10),
  RCVTIME VARCHAR(8),
  BODYPART VARCHAR(64),
  NUMOFIMG INT,
  NUMOFOBJ INT,
  RETRIEVED VARCHAR(3),
  NUMSRC INT,
  OWNERHUB VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS Dcobject (
  STYIUID VARCHAR(128) NOT NULL,
  FNAME VARCHAR(128) NOT NULL,
  SOPIUID VARCHAR(128),
  SERIUID VARCHAR(128),
  OMODALITY VARCHAR(16),
  SIZE BIGINT,
  RETRIEVED VARCHAR(3),
  DIRTY INT NOT NULL DEFAULT 0,
  PRIMARY KEY (STYIUID, FNAME)
);
CREATE TABLE IF NOT EXISTS Dcreport (
  SOPIUID VARCHAR(128) NOT NULL PRIMARY KEY,
  SRCSTUDY VARCHAR(128) NOT NULL
);
-- The old-style archive of the device: the studies written to its archive.
CREATE TABLE IF NOT EXISTS Archive (
  STYIUID VARCHAR(128) NOT NULL PRIMARY KEY,
  PNAME VARCHAR(128),
  PID VARCHAR(64),
  ACCNO VARCHAR(64),
  THEDATE VARCHAR(10),
  MODALITY VARCHAR(32),
  STYDESCR VARCHAR(128),
  NUMOFOBJ INT
);
-- The services of the devices of the Target table, e.g. QR_P for a DICOM Q/R provider.
CREATE TABLE IF NOT EXISTS Devserv (
  DEVICE VARCHAR(64) NOT NULL,
  SERVICE VARCHAR(8) NOT NULL,
  PRIMARY KEY (DEVICE, SERVICE)
);
CREATE TABLE IF NOT EXISTS Folder (
  NAME VARCHAR(128) NOT NULL PRIMARY KEY,
  CREATOR VARCHAR(64),
  VISIBLE VARCHAR(3)
);
CREATE TABLE IF NOT EXISTS Userlist (
  LISTTYPE INT NOT NULL,
  USERID VARCHAR(64) NOT NULL,
  LISTNAME VARCHAR(128) NOT NULL,
  ITEM VARCHAR(128) NOT NULL DEFAULT '',
  PRIMARY KEY (LISTTYPE, USERID, LISTNAME, ITEM)
);
-- The fields of the lists: Dcfields describes each field (its column, name in the pages, DICOM tag, type),
-- Dctables names the tables holding it, Dctypes tells how a type sorts (N numbers, S text).
CREATE TABLE IF NOT EXISTS Dcfields (
  COLID VARCHAR(16) NOT NULL PRIMARY KEY,
  DBNAME VARCHAR(64),
  UINAME VARCHAR(64),
  DICOMTAG VARCHAR(16) NOT NULL DEFAULT '',
  TYPE VARCHAR(8) NOT NULL DEFAULT 'TX'
);
CREATE TABLE IF NOT EXISTS Dctables (
  COLID VARCHAR(16) NOT NULL,
  TABLENAME VARCHAR(64) NOT NULL,
  PRIMARY KEY (COLID, TABLENAME)
);
CREATE TABLE IF NOT EXISTS Dctypes (
  TYPE VARCHAR(8) NOT NULL PRIMARY KEY,
  SORTAS CHAR(1) NOT NULL
);
REPLACE INTO Dctypes (TYPE, SORTAS) VALUES ('TX', 'S'), ('PN', 'S'), ('DA', 'S'), ('NU', 'N'), ('RSRC', 'S');
REPLACE INTO Dcfields (COLID, DBNAME, UINAME, DICOMTAG, TYPE) VALUES
  ('ID', 'ID', 'User', '', 'TX'), ('NAME', 'NAME', 'Name', '', 'TX'), ('RIGHTS', 'RIGHTS', 'Rights', '', 'TX'),
  ('AGROUP', 'AGROUP', 'Group', '', 'TX'), ('RESTRICTSERVER', 'RESTRICTSERVER', 'Restricted to', '', 'TX'),
  ('SYUI', 'STYIUID', 'Study UID', '(0020,000d)', 'TX'), ('DATE', 'THEDATE', 'Date', '(0008,0020)', 'DA'),
  ('SYDT', 'THEDATE', 'Study Date', '(0008,0020)', 'DA'), ('RCVD', 'RCVDATE', 'Received', '', 'DA'),
  ('PANM', 'PNAME', 'Patient', '(0010,0010)', 'PN'), ('PAID', 'PID', 'Patient ID', '(0010,0020)', 'TX'),
  ('ACCN', 'ACCNO', 'Accession', '(0008,0050)', 'TX'), ('STAT', 'MAINST', 'Status', '', 'NU'),
  ('MODY', 'MODALITY', 'Modality', '(0008,0061)', 'TX'), ('DSCR', 'STYDESCR', 'Description', '(0008,1030)', 'TX'),
  ('BDYP', 'BODYPART', 'Body Part', '', 'TX'), ('NIMG', 'NUMOFIMG', 'Images', '', 'NU'),
  ('NOBJ', 'NUMOFOBJ', 'Objects', '(0020,1208)', 'NU'), ('INST', 'INSTNAME', 'Institution', '', 'TX'),
  ('RSRC', NULL, 'Source', '', 'RSRC'),
  ('LUSR', 'USERID', 'User', '', 'TX'), ('LLST', 'LISTNAME', 'List', '', 'TX'), ('LITM', 'ITEM', 'Item', '', 'TX'),
  ('FLDR', 'LISTNAME', 'Folder', '', 'TX');
REPLACE INTO Dctables (COLID, TABLENAME) VALUES
  ('ID', 'Access'), ('NAME', 'Access'), ('RIGHTS', 'Access'), ('AGROUP', 'Access'), ('RESTRICTSERVER', 'Access'),
  ('SYUI', 'Dcstudy'), ('DATE', 'Dcstudy'), ('SYDT', 'Dcstudy'), ('RCVD', 'Dcstudy'), ('PANM', 'Dcstudy'),
  ('PAID', 'Dcstudy'), ('ACCN', 'Dcstudy'), ('STAT', 'Dcstudy'), ('MODY', 'Dcstudy'), ('DSCR', 'Dcstudy'),
  ('BDYP', 'Dcstudy'), ('NIMG', 'Dcstudy'), ('NOBJ', 'Dcstudy'), ('INST', 'Dcstudy'),
  ('SYUI', 'Archive'), ('DATE', 'Archive'), ('SYDT', 'Archive'), ('PANM', 'Archive'), ('PAID', 'Archive'),
  ('ACCN', 'Archive'), ('MODY', 'Archive'), ('DSCR', 'Archive'), ('NOBJ', 'Archive'),
  ('LUSR', 'Userlist'), ('LLST', 'Userlist'), ('LITM', 'Userlist'), ('FLDR', 'Userlist');
