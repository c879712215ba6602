-- 框架基础表结构：每张表含 BaseEntity 公共列（主键、租户、软删除、审计字段）

-- ── 用户 / 角色 / 权限 / 部门 ─────────────────────────────

CREATE TABLE sys_user (
    id               VARCHAR(36)  PRIMARY KEY,
    tenant_id        VARCHAR(36),
    is_deleted       BOOLEAN      NOT NULL DEFAULT FALSE,
    create_by        VARCHAR(64),
    create_name      VARCHAR(128),
    create_time      TIMESTAMP    NOT NULL DEFAULT (NOW() AT TIME ZONE 'UTC'),
    update_by        VARCHAR(64),
    update_name      VARCHAR(128),
    update_time      TIMESTAMP,
    status           SMALLINT     NOT NULL DEFAULT 1,
    username         VARCHAR(64)  NOT NULL,
    password_hash    VARCHAR(255),
    real_name        VARCHAR(128),
    email            VARCHAR(128),
    phone            VARCHAR(32),
    avatar           VARCHAR(512),
    gender           SMALLINT,
    login_fail_count INTEGER      DEFAULT 0,
    lock_until       TIMESTAMP,
    last_login_time  TIMESTAMP,
    last_login_ip    VARCHAR(64),
    remark           VARCHAR(500)
);
CREATE UNIQUE INDEX ux_sys_user_username ON sys_user (username) WHERE is_deleted = FALSE;

CREATE TABLE sys_role (
    id          VARCHAR(36)  PRIMARY KEY,
    tenant_id   VARCHAR(36),
    is_deleted  BOOLEAN      NOT NULL DEFAULT FALSE,
    create_by   VARCHAR(64),
    create_name VARCHAR(128),
    create_time TIMESTAMP    NOT NULL DEFAULT (NOW() AT TIME ZONE 'UTC'),
    update_by   VARCHAR(64),
    update_name VARCHAR(128),
    update_time TIMESTAMP,
    status      SMALLINT     NOT NULL DEFAULT 1,
    role_name   VARCHAR(128),
    role_code   VARCHAR(64),
    description VARCHAR(500),
    sort_order  INTEGER      DEFAULT 0
);
CREATE UNIQUE INDEX ux_sys_role_code ON sys_role (role_code) WHERE is_deleted = FALSE;

CREATE TABLE sys_permission (
    id              VARCHAR(36)  PRIMARY KEY,
    tenant_id       VARCHAR(36),
    is_deleted      BOOLEAN      NOT NULL DEFAULT FALSE,
    create_by       VARCHAR(64),
    create_name     VARCHAR(128),
    create_time     TIMESTAMP    NOT NULL DEFAULT (NOW() AT TIME ZONE 'UTC'),
    update_by       VARCHAR(64),
    update_name     VARCHAR(128),
    update_time     TIMESTAMP,
    status          SMALLINT     NOT NULL DEFAULT 1,
    parent_id       VARCHAR(36),
    permission_name VARCHAR(128),
    permission_code VARCHAR(128),
    permission_type VARCHAR(32)  DEFAULT 'menu',
    path            VARCHAR(255),
    component       VARCHAR(255),
    icon            VARCHAR(128),
    sort_order      INTEGER      DEFAULT 0,
    is_visible      BOOLEAN      DEFAULT TRUE,
    is_external     BOOLEAN      DEFAULT FALSE,
    remark          VARCHAR(500)
);

CREATE TABLE sys_department (
    id              VARCHAR(36)  PRIMARY KEY,
    tenant_id       VARCHAR(36),
    is_deleted      BOOLEAN      NOT NULL DEFAULT FALSE,
    create_by       VARCHAR(64),
    create_name     VARCHAR(128),
    create_time     TIMESTAMP    NOT NULL DEFAULT (NOW() AT TIME ZONE 'UTC'),
    update_by       VARCHAR(64),
    update_name     VARCHAR(128),
    update_time     TIMESTAMP,
    status          SMALLINT     NOT NULL DEFAULT 1,
    parent_id       VARCHAR(36),
    department_name VARCHAR(128),
    department_code VARCHAR(64),
    sort_order      INTEGER      DEFAULT 0,
    leader          VARCHAR(128),
    phone           VARCHAR(32),
    remark          VARCHAR(500)
);

CREATE TABLE sys_user_role (
    id          VARCHAR(36)  PRIMARY KEY,
    tenant_id   VARCHAR(36),
    is_deleted  BOOLEAN      NOT NULL DEFAULT FALSE,
    create_by   VARCHAR(64),
    create_name VARCHAR(128),
    create_time TIMESTAMP    NOT NULL DEFAULT (NOW() AT TIME ZONE 'UTC'),
    update_by   VARCHAR(64),
    update_name VARCHAR(128),
    update_time TIMESTAMP,
    user_id     VARCHAR(36),
    role_id     VARCHAR(36)
);
CREATE INDEX ix_sys_user_role_user ON sys_user_role (user_id);
CREATE INDEX ix_sys_user_role_role ON sys_user_role (role_id);

CREATE TABLE sys_role_permission (
    id            VARCHAR(36)  PRIMARY KEY,
    tenant_id     VARCHAR(36),
    is_deleted    BOOLEAN      NOT NULL DEFAULT FALSE,
    create_by     VARCHAR(64),
    create_name   VARCHAR(128),
    create_time   TIMESTAMP    NOT NULL DEFAULT (NOW() AT TIME ZONE 'UTC'),
    update_by     VARCHAR(64),
    update_name   VARCHAR(128),
    update_time   TIMESTAMP,
    role_id       VARCHAR(36),
    permission_id VARCHAR(36)
);
CREATE INDEX ix_sys_role_permission_role ON sys_role_permission (role_id);

CREATE TABLE sys_user_department (
    id            VARCHAR(36)  PRIMARY KEY,
    tenant_id     VARCHAR(36),
    is_deleted    BOOLEAN      NOT NULL DEFAULT FALSE,
    create_by     VARCHAR(64),
    create_name   VARCHAR(128),
    create_time   TIMESTAMP    NOT NULL DEFAULT (NOW() AT TIME ZONE 'UTC'),
    update_by     VARCHAR(64),
    update_name   VARCHAR(128),
    update_time   TIMESTAMP,
    user_id       VARCHAR(36),
    department_id VARCHAR(36)
);
CREATE INDEX ix_sys_user_department_dept ON sys_user_department (department_id);

CREATE TABLE sys_subject_target (
    id           VARCHAR(36)  PRIMARY KEY,
    tenant_id    VARCHAR(36),
    is_deleted   BOOLEAN      NOT NULL DEFAULT FALSE,
    create_by    VARCHAR(64),
    create_name  VARCHAR(128),
    create_time  TIMESTAMP    NOT NULL DEFAULT (NOW() AT TIME ZONE 'UTC'),
    update_by    VARCHAR(64),
    update_name  VARCHAR(128),
    update_time  TIMESTAMP,
    subject_type VARCHAR(32)  DEFAULT '',
    subject_id   VARCHAR(36)  DEFAULT '',
    target_type  VARCHAR(32)  DEFAULT '',
    target_id    VARCHAR(64)  DEFAULT ''
);
CREATE INDEX ix_sys_subject_target_subject ON sys_subject_target (subject_type, subject_id);

-- ── 文件与日志 ────────────────────────────────────────

CREATE TABLE sys_file (
    id             VARCHAR(36)  PRIMARY KEY,
    tenant_id      VARCHAR(36),
    is_deleted     BOOLEAN      NOT NULL DEFAULT FALSE,
    create_by      VARCHAR(64),
    create_name    VARCHAR(128),
    create_time    TIMESTAMP    NOT NULL DEFAULT (NOW() AT TIME ZONE 'UTC'),
    update_by      VARCHAR(64),
    update_name    VARCHAR(128),
    update_time    TIMESTAMP,
    file_name      VARCHAR(255),
    original_name  VARCHAR(255),
    file_path      VARCHAR(1024),
    file_size      BIGINT       NOT NULL DEFAULT 0,
    content_type   VARCHAR(128),
    file_extension VARCHAR(32),
    storage_type   VARCHAR(32),
    category       VARCHAR(64),
    reference_id   VARCHAR(64)
);

CREATE TABLE sys_login_log (
    id           VARCHAR(36)  PRIMARY KEY,
    tenant_id    VARCHAR(36),
    is_deleted   BOOLEAN      NOT NULL DEFAULT FALSE,
    create_by    VARCHAR(64),
    create_name  VARCHAR(128),
    create_time  TIMESTAMP    NOT NULL DEFAULT (NOW() AT TIME ZONE 'UTC'),
    update_by    VARCHAR(64),
    update_name  VARCHAR(128),
    update_time  TIMESTAMP,
    user_id      VARCHAR(36),
    user_name    VARCHAR(128),
    login_time   TIMESTAMP,
    ip_address   VARCHAR(64),
    user_agent   VARCHAR(512),
    login_result VARCHAR(32),
    fail_reason  VARCHAR(255)
);
CREATE INDEX ix_sys_login_log_time ON sys_login_log (login_time);

CREATE TABLE sys_operation_log (
    id             VARCHAR(36)  PRIMARY KEY,
    tenant_id      VARCHAR(36),
    is_deleted     BOOLEAN      NOT NULL DEFAULT FALSE,
    create_by      VARCHAR(64),
    create_name    VARCHAR(128),
    create_time    TIMESTAMP    NOT NULL DEFAULT (NOW() AT TIME ZONE 'UTC'),
    update_by      VARCHAR(64),
    update_name    VARCHAR(128),
    update_time    TIMESTAMP,
    user_id        VARCHAR(36),
    user_name      VARCHAR(128),
    module         VARCHAR(128),
    action         VARCHAR(255) DEFAULT '',
    description    TEXT,
    request_method VARCHAR(16),
    request_url    VARCHAR(1024),
    request_body   TEXT,
    response_code  INTEGER      NOT NULL DEFAULT 200,
    ip_address     VARCHAR(64),
    duration_ms    BIGINT       NOT NULL DEFAULT 0,
    error_message  TEXT,
    trace_id       VARCHAR(64)
);

-- ── 事件 / 告警 / 通知 ─────────────────────────────────

CREATE TABLE app_event_record (
    id             VARCHAR(36)  PRIMARY KEY,
    tenant_id      VARCHAR(36),
    is_deleted     BOOLEAN      NOT NULL DEFAULT FALSE,
    create_by      VARCHAR(64),
    create_name    VARCHAR(128),
    create_time    TIMESTAMP    NOT NULL DEFAULT (NOW() AT TIME ZONE 'UTC'),
    update_by      VARCHAR(64),
    update_name    VARCHAR(128),
    update_time    TIMESTAMP,
    event_source   VARCHAR(32)  DEFAULT 'device',
    event_type     VARCHAR(64)  DEFAULT '',
    event_content  TEXT         DEFAULT '',
    event_level    VARCHAR(32)  DEFAULT 'info',
    event_time     TIMESTAMP,
    device_id      VARCHAR(64),
    device_name    VARCHAR(255),
    area_id        VARCHAR(64),
    area_name      VARCHAR(255),
    person_id      VARCHAR(64),
    person_name    VARCHAR(128),
    snapshot_url   VARCHAR(1024),
    video_clip_url VARCHAR(1024),
    attributes     JSONB
);
CREATE INDEX ix_app_event_record_time ON app_event_record (event_time);

CREATE TABLE app_event_alarm_rule (
    id                 VARCHAR(36)  PRIMARY KEY,
    tenant_id          VARCHAR(36),
    is_deleted         BOOLEAN      NOT NULL DEFAULT FALSE,
    create_by          VARCHAR(64),
    create_name        VARCHAR(128),
    create_time        TIMESTAMP    NOT NULL DEFAULT (NOW() AT TIME ZONE 'UTC'),
    update_by          VARCHAR(64),
    update_name        VARCHAR(128),
    update_time        TIMESTAMP,
    status             SMALLINT     NOT NULL DEFAULT 1,
    rule_name          VARCHAR(128) DEFAULT '',
    description        VARCHAR(500),
    match_event_source VARCHAR(32),
    match_event_type   VARCHAR(64),
    match_min_level    VARCHAR(32),
    match_keyword      VARCHAR(255),
    match_area_id      VARCHAR(64),
    match_device_id    VARCHAR(64),
    alarm_severity     VARCHAR(32)  DEFAULT 'Warning',
    alarm_source       VARCHAR(32)  DEFAULT 'device',
    alarm_type         VARCHAR(64),
    auto_recoverable   BOOLEAN      NOT NULL DEFAULT FALSE,
    cooldown_seconds   INTEGER      NOT NULL DEFAULT 300,
    sort_order         INTEGER      NOT NULL DEFAULT 0
);

CREATE TABLE app_alarm_record (
    id                  VARCHAR(36)  PRIMARY KEY,
    tenant_id           VARCHAR(36),
    is_deleted          BOOLEAN      NOT NULL DEFAULT FALSE,
    create_by           VARCHAR(64),
    create_name         VARCHAR(128),
    create_time         TIMESTAMP    NOT NULL DEFAULT (NOW() AT TIME ZONE 'UTC'),
    update_by           VARCHAR(64),
    update_name         VARCHAR(128),
    update_time         TIMESTAMP,
    device_id           VARCHAR(64),
    device_name         VARCHAR(255),
    device_code         VARCHAR(64),
    area_id             VARCHAR(64),
    area_name           VARCHAR(255),
    alarm_type          VARCHAR(64),
    alarm_source        VARCHAR(32)  DEFAULT 'device',
    alarm_content       TEXT         DEFAULT '',
    severity            VARCHAR(32)  DEFAULT 'Warning',
    alarm_status        VARCHAR(32)  DEFAULT 'Active',
    auto_recoverable    BOOLEAN      NOT NULL DEFAULT TRUE,
    alarm_time          TIMESTAMP,
    acknowledge_time    TIMESTAMP,
    acknowledge_by      VARCHAR(64),
    acknowledge_name    VARCHAR(128),
    resolve_time        TIMESTAMP,
    resolve_by          VARCHAR(64),
    resolve_name        VARCHAR(128),
    resolve_remark      VARCHAR(1000),
    iot_matrix_event_id VARCHAR(64),
    ai_model_id         VARCHAR(64),
    ai_confidence       DOUBLE PRECISION,
    snapshot_url        VARCHAR(1024),
    video_clip_url      VARCHAR(1024),
    camera_id           VARCHAR(64),
    attributes          TEXT
);
CREATE INDEX ix_app_alarm_record_time ON app_alarm_record (alarm_time);

CREATE TABLE app_alarm_action_config (
    id                 VARCHAR(36)  PRIMARY KEY,
    tenant_id          VARCHAR(36),
    is_deleted         BOOLEAN      NOT NULL DEFAULT FALSE,
    create_by          VARCHAR(64),
    create_name        VARCHAR(128),
    create_time        TIMESTAMP    NOT NULL DEFAULT (NOW() AT TIME ZONE 'UTC'),
    update_by          VARCHAR(64),
    update_name        VARCHAR(128),
    update_time        TIMESTAMP,
    status             SMALLINT     NOT NULL DEFAULT 1,
    config_name        VARCHAR(128) DEFAULT '',
    description        VARCHAR(500),
    match_alarm_source VARCHAR(32),
    match_alarm_type   VARCHAR(64),
    match_min_severity VARCHAR(32),
    match_area_id      VARCHAR(64),
    match_device_id    VARCHAR(64),
    action_type        VARCHAR(64)  DEFAULT '',
    action_params      TEXT,
    sort_order         INTEGER      NOT NULL DEFAULT 0
);

CREATE TABLE app_alarm_action_log (
    id             VARCHAR(36)  PRIMARY KEY,
    tenant_id      VARCHAR(36),
    is_deleted     BOOLEAN      NOT NULL DEFAULT FALSE,
    create_by      VARCHAR(64),
    create_name    VARCHAR(128),
    create_time    TIMESTAMP    NOT NULL DEFAULT (NOW() AT TIME ZONE 'UTC'),
    update_by      VARCHAR(64),
    update_name    VARCHAR(128),
    update_time    TIMESTAMP,
    alarm_id       VARCHAR(36)  DEFAULT '',
    config_id      VARCHAR(36)  DEFAULT '',
    action_type    VARCHAR(64)  DEFAULT '',
    execute_result VARCHAR(32)  DEFAULT 'success',
    result_message TEXT,
    error_detail   TEXT,
    execute_time   TIMESTAMP,
    duration_ms    BIGINT       NOT NULL DEFAULT 0
);
CREATE INDEX ix_app_alarm_action_log_alarm ON app_alarm_action_log (alarm_id);

CREATE TABLE app_notification (
    id                VARCHAR(36)  PRIMARY KEY,
    tenant_id         VARCHAR(36),
    is_deleted        BOOLEAN      NOT NULL DEFAULT FALSE,
    create_by         VARCHAR(64),
    create_name       VARCHAR(128),
    create_time       TIMESTAMP    NOT NULL DEFAULT (NOW() AT TIME ZONE 'UTC'),
    update_by         VARCHAR(64),
    update_name       VARCHAR(128),
    update_time       TIMESTAMP,
    title             VARCHAR(255) DEFAULT '',
    content           TEXT,
    notification_type VARCHAR(32)  DEFAULT 'system',
    priority          VARCHAR(32)  DEFAULT 'normal',
    receiver_id       VARCHAR(36)  DEFAULT '',
    receiver_name     VARCHAR(128),
    is_read           BOOLEAN      NOT NULL DEFAULT FALSE,
    read_time         TIMESTAMP,
    reference_id      VARCHAR(64),
    reference_type    VARCHAR(64)
);
CREATE INDEX ix_app_notification_receiver ON app_notification (receiver_id);
