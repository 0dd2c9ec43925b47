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
  USERNAME VARCHAR(128),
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
  SCHEDULER VARCHAR(3),
  HOSTNAME VARCHAR(255),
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
  PSTYIUID VARCHAR(128),
  SRCSTUDY VARCHAR(128),
  ETAG VARCHAR(64),
  PSEX VARCHAR(16),
  PBDATE VARCHAR(10),
  REFPHNAME VARCHAR(128),
  RETRIEVED VARCHAR(3),
  NUMSRC INT,
  OWNERHUB VARCHAR(64),
  ORDERNO VARCHAR(64),
  READPHNAME VARCHAR(128),
  PERFPHNAME VARCHAR(128),
  REQPHNAME VARCHAR(128),
  INSTADDR VARCHAR(255),
  Dcstudy_D VARCHAR(3)
);
CREATE TABLE IF NOT EXISTS Dcobject (
  STYIUID VARCHAR(128) NOT NULL,
  FNAME VARCHAR(128) NOT NULL,
  SOPIUID VARCHAR(128),
  SOPCLUID VARCHAR(64),
  SERIUID VARCHAR(128),
  IROWS INT NOT NULL DEFAULT 0,
  ICOLUMNS INT NOT NULL DEFAULT 0,
  PBACQDATE VARCHAR(8),
  PBACQTIME VARCHAR(16),
  OMODALITY VARCHAR(16),
  SERDESCR VARCHAR(128),
  SIZE BIGINT,
  RETRIEVED VARCHAR(3),
  DIRTY INT NOT NULL DEFAULT 0,
  PRIMARY KEY (STYIUID, FNAME)
);
CREATE TABLE IF NOT EXISTS Dcreport (
  SOPIUID VARCHAR(128) NOT NULL PRIMARY KEY,
  SRCSTUDY VARCHAR(128) NOT NULL,
  INTSOPIUID VARCHAR(128),
  ISTATUS VARCHAR(16)
);
CREATE TABLE IF NOT EXISTS Studynote (
  ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  STYIUID VARCHAR(128) NOT NULL,
  USERID VARCHAR(64),
  NOTETIME DATETIME,
  TEXT TEXT
);
-- The old-style archive of the device: the studies written to its archive.
CREATE TABLE IF NOT EXISTS Archive (
  STYIUID VARCHAR(128) NOT NULL PRIMARY KEY,
  PNAME VARCHAR(128),
  PID VARCHAR(64),
  ACCNO VARCHAR(64),
  THEDATE VARCHAR(10),
  THETIME VARCHAR(8),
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
-- The types of the documents attached to studies, and whether each place of the pages shows them (yes or no).
CREATE TABLE IF NOT EXISTS Doctype (
  ID VARCHAR(64) NOT NULL PRIMARY KEY,
  PATIENTFOLDER VARCHAR(3) NOT NULL DEFAULT 'yes',
  THUMBNAILPANEL VARCHAR(3) NOT NULL DEFAULT 'yes'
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
-- The fields of the lists: Dcfields describes each field (its column, name in the pages, DICOM tag gggg,eeee, type,
-- how an edit changes it: MODFLAG N not, R softly, else hard),
-- Dctables names the tables holding it, Dctypes tells how a type sorts (N numbers, S text).
CREATE TABLE IF NOT EXISTS Dcfields (
  COLID VARCHAR(16) NOT NULL PRIMARY KEY,
  DBNAME VARCHAR(64),
  UINAME VARCHAR(64),
  DICOMTAG VARCHAR(16) NOT NULL DEFAULT '',
  TYPE VARCHAR(8) NOT NULL DEFAULT 'TX',
  MODFLAG CHAR(1) NOT NULL DEFAULT '',
  CUSTOMFIELD VARCHAR(64) NOT NULL DEFAULT ''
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
  ('SYUI', 'STYIUID', 'Study UID', '0020,000d', 'TX'), ('DATE', 'THEDATE', 'Date', '0008,0020', 'DA'),
  ('SYDT', 'THEDATE', 'Study Date', '0008,0020', 'DA'), ('RCVD', 'RCVDATE', 'Received', '', 'DA'),
  ('PANM', 'PNAME', 'Patient', '0010,0010', 'PN'), ('PAID', 'PID', 'Patient ID', '0010,0020', 'TX'),
  ('ACCN', 'ACCNO', 'Accession', '0008,0050', 'TX'), ('STAT', 'MAINST', 'Status', '', 'NU'),
  ('MODY', 'MODALITY', 'Modality', '0008,0061', 'TX'), ('DSCR', 'STYDESCR', 'Description', '0008,1030', 'TX'),
  ('BDYP', 'BODYPART', 'Body Part', '', 'TX'), ('NIMG', 'NUMOFIMG', 'Images', '', 'NU'),
  ('NOBJ', 'NUMOFOBJ', 'Objects', '0020,1208', 'NU'), ('INST', 'INSTNAME', 'Institution', '', 'TX'),
  ('RSRC', NULL, 'Source', '', 'RSRC'),
  ('LUSR', 'USERID', 'User', '', 'TX'), ('LLST', 'LISTNAME', 'List', '', 'TX'), ('LITM', 'ITEM', 'Item', '', 'TX'),
  ('FLDR', 'LISTNAME', 'Folder', '', 'TX'), ('SSUI', 'SRCSTUDY', 'Source Study', '', 'TX'),
  ('SONR', 'ORDERNO', 'Order Number', '', 'TX'), ('MODA', 'OMODALITY', 'Series Modality', '0008,0060', 'TX'),
  ('SEDS', 'SERDESCR', 'Series Description', '0008,103e', 'TX'), ('PDOB', 'PBDATE', 'Birth Date', '0010,0030', 'DA'),
  ('PSEX', 'PSEX', 'Sex', '0010,0040', 'TX'), ('PHRF', 'REFPHNAME', 'Referring Physician', '0008,0090', 'PN'),
  ('PHRD', 'READPHNAME', 'Reading Physician', '0008,1060', 'PN'), ('PHPR', 'PERFPHNAME', 'Performing Physician', '0008,1050', 'PN'),
  ('PHRR', 'REQPHNAME', 'Requesting Physician', '0032,1032', 'PN'), ('INSN', 'INSTNAME', 'Institution Name', '0008,0080', 'TX'),
  ('INSA', 'INSTADDR', 'Institution Address', '0008,0081', 'TX');
REPLACE INTO Dctables (COLID, TABLENAME) VALUES
  ('ID', 'Access'), ('NAME', 'Access'), ('RIGHTS', 'Access'), ('AGROUP', 'Access'), ('RESTRICTSERVER', 'Access'),
  ('SYUI', 'Dcstudy'), ('DATE', 'Dcstudy'), ('SYDT', 'Dcstudy'), ('RCVD', 'Dcstudy'), ('PANM', 'Dcstudy'),
  ('PAID', 'Dcstudy'), ('ACCN', 'Dcstudy'), ('STAT', 'Dcstudy'), ('MODY', 'Dcstudy'), ('DSCR', 'Dcstudy'),
  ('BDYP', 'Dcstudy'), ('NIMG', 'Dcstudy'), ('NOBJ', 'Dcstudy'), ('INST', 'Dcstudy'),
  ('SYUI', 'Archive'), ('DATE', 'Archive'), ('SYDT', 'Archive'), ('PANM', 'Archive'), ('PAID', 'Archive'),
  ('ACCN', 'Archive'), ('MODY', 'Archive'), ('DSCR', 'Archive'), ('NOBJ', 'Archive'),
  ('LUSR', 'Userlist'), ('LLST', 'Userlist'), ('LITM', 'Userlist'), ('FLDR', 'Userlist'),
  ('MODA', 'Dcobject'), ('SEDS', 'Dcobject'), ('PDOB', 'Dcstudy'), ('PSEX', 'Dcstudy'), ('PHRF', 'Dcstudy'),
  ('PHRD', 'Dcstudy'), ('PHPR', 'Dcstudy'), ('PHRR', 'Dcstudy'), ('INSN', 'Dcstudy'), ('INSA', 'Dcstudy');
