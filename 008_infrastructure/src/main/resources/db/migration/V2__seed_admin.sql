-- 初始管理员账号 admin / admin123（BCrypt 哈希）及其角色
INSERT INTO sys_role (id, create_by, create_name, status, role_name, role_code, description, sort_order)
VALUES ('00000000-0000-0000-0000-000000000001', 'system', '系统', 1, '超级管理员', 'admin', '系统内置管理员角色', 0);

INSERT INTO sys_user (id, create_by, create_name, status, username, password_hash, real_name, login_fail_count)
VALUES ('00000000-0000-0000-0000-000000000001', 'system', '系统', 1, 'admin',
        '$2a$10$jvG.ds.KWDLKG2O0CP5AGOoQWuKmVGIeUpD7V8Dt96YSFE9YGQ81e', '系统管理员', 0);

INSERT INTO sys_user_role (id, create_by, create_name, user_id, role_id)
VALUES ('00000000-0000-0000-0000-000000000001', 'system', '系统',
        '00000000-0000-0000-0000-000000000001', '00000000-0000-0000-0000-000000000001');
