CREATE DATABASE IF NOT EXISTS finalproject;
CREATE TABLE IF NOT EXISTS finalproject.music (
    id INT AUTO_INCREMENT PRIMARY KEY,
    MusicName VARCHAR(255) NOT NULL,
    Creater VARCHAR(255) NOT NULL,
    Music_data TEXT NOT NULL,
    State INT NOT NULL DEFAULT 0
);
-- 127.0.0.1 too: with skip-name-resolve, JDBC's TCP connection is not 'localhost'
CREATE USER IF NOT EXISTS 'finalproject'@'localhost' IDENTIFIED BY 'YOUR_DB_PASSWORD';
CREATE USER IF NOT EXISTS 'finalproject'@'127.0.0.1' IDENTIFIED BY 'YOUR_DB_PASSWORD';
GRANT ALL ON finalproject.* TO 'finalproject'@'localhost', 'finalproject'@'127.0.0.1';
