-- The tables the report helpers read.
CREATE TABLE tda_org (id BIGINT PRIMARY KEY, name VARCHAR(100));
-- An org view: each org's parent (NULL at the top) and a sort code that sorts a parent first.
CREATE TABLE tda_orgview (viewid BIGINT, org BIGINT, parent BIGINT, sortcode VARCHAR(50));
CREATE TABLE tda_bank (id BIGINT PRIMARY KEY, name VARCHAR(100), finorgtype VARCHAR(10));
CREATE TABLE tda_bankacct (id BIGINT PRIMARY KEY, org BIGINT, bank BIGINT, number VARCHAR(50), name VARCHAR(100),
    opendate DATE, closedate DATE, bankinterface VARCHAR(20));
CREATE TABLE tda_acctchange (id BIGINT PRIMARY KEY, accountid BIGINT, applydate DATE);
-- Institution types that get columns of their own beside types 0 and 3.
CREATE TABLE tda_finorgtypeconfig (finorgtype VARCHAR(10));
CREATE TABLE tda_finance (id BIGINT PRIMARY KEY, org BIGINT, financetype INT, sourcetype INT,
    repayamount DECIMAL(20, 2) DEFAULT 0, rowoffset DECIMAL(20, 2) DEFAULT 0, coloffset DECIMAL(20, 2) DEFAULT 0,
    isequity BOOLEAN DEFAULT FALSE, region INT, currency BIGINT, isoutgroup INT DEFAULT 1, creditortype VARCHAR(30),
    startintdate DATE, creditor VARCHAR(100));
-- One unit of fromcurrency is rate units of tocurrency from effectdate on.
CREATE TABLE tda_exrate (fromcurrency BIGINT, tocurrency BIGINT, effectdate DATE, rate DECIMAL(20, 8));
