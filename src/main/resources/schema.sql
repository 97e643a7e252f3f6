CREATE TABLE IF NOT EXISTS transactions (id VARCHAR(64) PRIMARY KEY, pid VARCHAR(64), msgid VARCHAR(255), name VARCHAR(255), dir VARCHAR(1),
	status INT DEFAULT 0, done INT DEFAULT 0, inprocess INT DEFAULT 0, requestdr INT DEFAULT 0, mdnerror INT DEFAULT 0, multifile INT DEFAULT 0,
	primaryrestinterfaceused INT DEFAULT 0, secondaryrestinterfaceused INT DEFAULT 0, tertiaryrestinterfaceused INT DEFAULT 0,
	quaternaryrestinterfaceused INT DEFAULT 0, descr VARCHAR(1024), retries INT DEFAULT 0, maxretries INT DEFAULT 0, locked INT DEFAULT 0,
	created TIMESTAMP DEFAULT CURRENT_TIMESTAMP, delivered TIMESTAMP, drdelivered TIMESTAMP, drdone INT DEFAULT 0, version BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS multifile (tid VARCHAR(64), name VARCHAR(255));
CREATE TABLE IF NOT EXISTS partner (pid VARCHAR(64) PRIMARY KEY, name VARCHAR(255), customernumber VARCHAR(64), certalias VARCHAR(255),
	as2from VARCHAR(255), as2to VARCHAR(255), limitederrorhandling INT DEFAULT 0);
CREATE TABLE IF NOT EXISTS log (tid VARCHAR(64), created TIMESTAMP, line VARCHAR(4096));
CREATE TABLE IF NOT EXISTS mdn (tid VARCHAR(64), msgid VARCHAR(255), created TIMESTAMP);
