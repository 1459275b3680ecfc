-- Tables read and written by this library (embedded Apache Derby).
-- Each statement ends with ';' at the end of a line; lines starting with '--' are comments.

-- One keystore per row (ch.dunes.crypto.jdbc.JdbcKeystore).
-- checksum stays null when a keystore is saved without one.
CREATE TABLE VMO_Keystore (
	id VARCHAR(255) NOT NULL,
	name VARCHAR(255) NOT NULL,
	content BLOB NOT NULL,
	checksum VARCHAR(255),
	PRIMARY KEY (id)
);

-- The password encryptor key as raw bytes (ch.dunes.util.PasswordEncryptorJdbc).
CREATE TABLE VMO_PasswordEncryptor (
	id VARCHAR(255) NOT NULL,
	content BLOB NOT NULL,
	PRIMARY KEY (id)
);
