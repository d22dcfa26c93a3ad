CREATE TABLE excel_user (
    id            BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id       VARCHAR(50),
    user_name     VARCHAR(100),
    email         VARCHAR(200),
    login_count   INTEGER,
    join_date     DATE,
    deleted       CHAR(1),
    active_flag   CHAR(1),
    external_user CHAR(1)
);

CREATE TABLE file_download_log (
    id             BIGINT AUTO_INCREMENT PRIMARY KEY,
    file_name      VARCHAR(300),
    elapsed_millis BIGINT,
    client_ip      VARCHAR(50),
    downloaded_at  TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
