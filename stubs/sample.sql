-- Sample data for the README's start commands (a stand-in for the host's database content).
-- Org view 1: 集团 (100) over 华东公司 (101) and 华南公司 (102); 上海分公司 (111) under 101.
INSERT INTO tda_org VALUES (100, '集团'), (101, '华东公司'), (102, '华南公司'), (111, '上海分公司');
INSERT INTO tda_orgview VALUES (1, 100, NULL, '01'), (1, 101, 100, '0101'), (1, 111, 101, '010101'), (1, 102, 100, '0102');

-- Banks by institution type: 0 bank, 1 finance company (configured), 2 not configured, 3 other.
INSERT INTO tda_bank VALUES (1, '工商银行', '0'), (2, '集团财务公司', '1'), (3, '结算中心', '2'), (4, '信托公司', '3');
INSERT INTO tda_finorgtypeconfig VALUES ('1');
INSERT INTO tda_bankacct VALUES
    (1, 101, 1, '6222001', '华东基本户', DATE '2026-12-03', NULL, 'bi_true'),
    (2, 101, 2, '8801002', '华东财司户', DATE '2025-05-01', DATE '2026-12-10', 'bi_false'),
    (3, 102, 3, '7701003', '华南结算户', DATE '2026-12-05', NULL, NULL),
    (4, 111, 1, '6222004', '上海一般户', DATE '2024-01-01', NULL, 'bi_true'),
    (5, 102, 4, '9901005', '华南信托户', DATE '2026-11-20', NULL, NULL),
    (6, 100, 1, '6222006', '集团新户', DATE '2026-12-20', NULL, NULL);
INSERT INTO tda_acctchange VALUES (1, 4, DATE '2026-12-08'), (2, 5, DATE '2026-11-28');

-- Finance rows; currency 1 is CNY, 2 is USD at 7.0 (7.2 only after the query date).
INSERT INTO tda_exrate VALUES (2, 1, DATE '2026-01-01', 7.0), (2, 1, DATE '2026-12-18', 7.2);
INSERT INTO tda_finance (id, org, financetype, sourcetype, repayamount, rowoffset, coloffset, isequity, region, currency,
    isoutgroup, creditortype, startintdate, creditor) VALUES
    (1, 101, 0, 1, 1000, 0, 0, FALSE, 1, 1, 1, 'bank', DATE '2026-01-10', '工商银行'),
    (2, 101, 1, 1, 500, 0, 0, FALSE, 1, 1, 1, 'bond', DATE '2026-02-10', '公司债'),
    (3, 101, 2, 1, 300, -50, -20, FALSE, 1, 1, 1, 'enterprise', DATE '2026-03-10', '外部企业'),
    (4, 101, 3, 1, 200, 0, -10, FALSE, 1, 1, 1, 'other', DATE '2026-04-10', '租赁公司'),
    (5, 101, 2, 1, 400, 0, -40, FALSE, 1, 1, 0, 'fincom', DATE '2026-05-10', '集团财务公司'),
    (6, 102, 0, 1, 100, 0, 0, FALSE, 2, 2, 1, 'bank', DATE '2026-06-10', '汇丰银行'),
    (7, 102, 1, 1, 90, 0, 0, FALSE, 2, 1, 1, 'bond', DATE '2026-06-11', '境外债'),
    (8, 102, 2, 1, 80, -5, -8, FALSE, 2, 1, 1, 'enterprise', DATE '2026-06-12', '境外企业'),
    (9, 102, 3, 1, 60, 0, 0, FALSE, 2, 1, 1, 'other', DATE '2026-06-13', '境外其他'),
    (10, 102, 0, 1, 250, 0, 0, TRUE, 1, 1, 1, 'investor', DATE '2026-06-14', '股东'),
    (11, 111, 0, 1, 150, 0, 0, FALSE, 1, 1, 1, 'bank', DATE '2026-07-10', '建设银行'),
    (12, 111, 0, 1, 999, 0, 0, FALSE, 1, 1, 1, 'bank', DATE '2027-01-10', '建设银行');
