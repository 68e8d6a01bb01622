-- Schema of the batch's database (MariaDB standing in for MySQL), in its plainest working form.
-- Load into a fresh database: mysql -usms -psms sms < src/main/resources/schema.sql
SET NAMES utf8mb4;

