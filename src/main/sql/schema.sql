-- The database of the site: tables and the seed rows (the administrator, uid 1, and the root
-- locker, lockerid 1). The administrator's e-mail must equal the UStoritAdminEmail setting.

CREATE TABLE users (
  uid INT AUTO_INCREMENT PRIMARY KEY,
  uname VARCHAR(255),
  city VARCHAR(255),
  state VARCHAR(255),
  organization VARCHAR(255),
  activeEmail VARCHAR(255),
  homeLockerID INT NOT NULL DEFAULT 0,
  homeLockerQuota INT NOT NULL DEFAULT 0,
  usertype VARCHAR(16) NOT NULL DEFAULT 'readonly',
  pass VARCHAR(64),
  rlogin VARCHAR(8) NOT NULL DEFAULT 'no'
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE emails (
  uid INT NOT NULL,
  email VARCHAR(255) NOT NULL,
  PRIMARY KEY (uid, email)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE rules (
  email_domain VARCHAR(255) PRIMARY KEY,
  homelocker_quota INT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE lockers (
  lockerid INT AUTO_INCREMENT PRIMARY KEY,
  lockername VARCHAR(255) NOT NULL,
  owner INT NOT NULL,
  parent_locker INT NOT NULL,
  max_quota INT NOT NULL DEFAULT 0,
  guaranteed_quota INT NOT NULL DEFAULT 0,
  actual_size INT NOT NULL DEFAULT 0,
  modify_date DATETIME,
  create_date DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE locker_permissions (
  permid INT AUTO_INCREMENT PRIMARY KEY,
  lockerid INT NOT NULL,
  entityid INT NOT NULL,
  rolename VARCHAR(255) NOT NULL,
  read_perm VARCHAR(8) NOT NULL DEFAULT 'no',
  delete_perm VARCHAR(8) NOT NULL DEFAULT 'no',
  sublocker_perm VARCHAR(8) NOT NULL DEFAULT 'no',
  upload_perm VARCHAR(8) NOT NULL DEFAULT 'no',
  quota VARCHAR(16)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE files (
  fileid INT AUTO_INCREMENT PRIMARY KEY,
  filename VARCHAR(255) NOT NULL,
  owner INT NOT NULL,
  author VARCHAR(255),
  locker INT NOT NULL,
  mimetype VARCHAR(255),
  size INT NOT NULL DEFAULT 0,
  upload_date DATETIME,
  modify_date DATETIME,
  raccess VARCHAR(8) NOT NULL DEFAULT 'no'
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE file_permissions (
  permid INT AUTO_INCREMENT PRIMARY KEY,
  fileid INT NOT NULL,
  entityid INT NOT NULL,
  rolename VARCHAR(255) NOT NULL,
  read_perm VARCHAR(8) NOT NULL DEFAULT 'no',
  delete_perm VARCHAR(8) NOT NULL DEFAULT 'no',
  upload_perm VARCHAR(8) NOT NULL DEFAULT 'no',
  raccess VARCHAR(8) NOT NULL DEFAULT 'no'
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE versions (
  versionid INT AUTO_INCREMENT PRIMARY KEY,
  fileid INT NOT NULL,
  filename VARCHAR(255),
  mimetype VARCHAR(255),
  author VARCHAR(255),
  `date` VARCHAR(64),
  size INT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE credentials (
  credid INT AUTO_INCREMENT PRIMARY KEY,
  uid INT NOT NULL,
  left_rolename VARCHAR(255) NOT NULL,
  right_entityid INT NOT NULL,
  right_rolename1 VARCHAR(255) NOT NULL,
  right_rolename2 VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE credential_permissions (
  permid INT AUTO_INCREMENT PRIMARY KEY,
  issuerid INT NOT NULL,
  rolename VARCHAR(255) NOT NULL,
  receiver VARCHAR(255) NOT NULL,
  read_perm VARCHAR(8) NOT NULL DEFAULT 'no'
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE favorites (
  owner INT NOT NULL,
  favorname VARCHAR(255),
  path VARCHAR(255) NOT NULL,
  create_date DATETIME,
  PRIMARY KEY (owner, path)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO users (uid, uname, activeEmail, homeLockerQuota, usertype)
  VALUES (1, 'Administrator', 'admin@ustorit.example', 10240, 'full');
INSERT INTO emails (uid, email) VALUES (1, 'admin@ustorit.example');
INSERT INTO lockers (lockerid, lockername, owner, parent_locker, max_quota, guaranteed_quota, modify_date, create_date)
  VALUES (1, 'root', 1, 1, 1000000000, 1000000000, NOW(), NOW());
