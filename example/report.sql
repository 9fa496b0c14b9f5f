-- 示例库：部门、员工、外包人员
CREATE DATABASE IF NOT EXISTS report CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'report'@'localhost' IDENTIFIED BY 'report';
CREATE USER IF NOT EXISTS 'report'@'127.0.0.1' IDENTIFIED BY 'report';
GRANT ALL ON report.* TO 'report'@'localhost';
GRANT ALL ON report.* TO 'report'@'127.0.0.1';
USE report;
SET NAMES utf8mb4;
DROP TABLE IF EXISTS tbl_Employee, tbl_Contractor, tbl_Dept;
CREATE TABLE tbl_Dept (id BIGINT PRIMARY KEY, name VARCHAR(50), region VARCHAR(50));
CREATE TABLE tbl_Employee (id BIGINT PRIMARY KEY, name VARCHAR(50), gender INT, salary DECIMAL(10,2),
	bonus DECIMAL(10,2), dept_id BIGINT, hired DATE, active TINYINT(1));
CREATE TABLE tbl_Contractor (id BIGINT PRIMARY KEY, name VARCHAR(50), sex INT, fee DECIMAL(10,2));
INSERT INTO tbl_Dept VALUES (1, '研发部', '北京'), (2, '销售部', '上海'), (3, '市场部', '北京');
INSERT INTO tbl_Employee VALUES
	(1, '张三', 1, 5000.00, 1000.00, 1, '2020-01-15', 1),
	(2, '李四', 2, 6000.00, 500.00, 1, '2021-03-01', 1),
	(3, '王五', 1, 7000.00, 2000.00, 2, '2019-07-20', 1),
	(4, '赵六', 2, 4500.00, 0.00, 2, '2022-11-11', 0),
	(5, 'Smith', 1, 8000.00, 1500.00, 3, '2018-05-05', 1),
	(6, 'O''Brien', 2, 5500.00, 800.00, 3, '2023-02-28', 1);
INSERT INTO tbl_Contractor VALUES (1, '钱七', 1, 3000.00), (2, '孙八', 2, 2000.00);
