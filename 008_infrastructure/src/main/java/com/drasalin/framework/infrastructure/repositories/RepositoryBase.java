/*
 * Generic JDBC repository for entities that extend BaseEntity. The constructor reads the table
 * name and the column-to-field mapping once from MyBatis-Plus table metadata, and every SQL string
 * is built around that mapping. Query methods let the caller fill a LambdaQueryWrapper; build and
 * bind turn its rendered segments into WHERE and ORDER BY fragments with ? placeholders and an
 * ordered argument list for JdbcTemplate. Reads add is_deleted = false, softDelete sets that flag,
 * and hardDelete removes rows. mapRow rebuilds entities by reflection over the same column map.
 */
package com.drasalin.framework.infrastructure.repositories;

import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.drasalin.framework.domain.common.BaseEntity;
import com.drasalin.framework.domain.common.PageResult;
import com.drasalin.framework.domain.repositories.IRepository;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.ibatis.builder.MapperBuilderAssistant;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlParameterValue;

/**
 * 基于 JdbcTemplate 的通用仓储实现。
 * <p>
 * 列映射取 MyBatis-Plus 表元数据（@TableName / @TableField）；
 * 调用方构造的 LambdaQueryWrapper 条件被翻译为参数化 SQL（#{ew.paramNameValuePairs.X} → ?）。
 * 所有读取自动附加 is_deleted = false。
 *
 * @param <T> 实体类型
 */
public class RepositoryBase<T extends BaseEntity> implements IRepository<T> {

    /**
     * Shared MyBatis configuration, used only to initialise table metadata; tableInfo locks on it.
     */
    private static final MybatisConfiguration CONFIGURATION = new MybatisConfiguration();
    /**
     * Matches #{ew.paramNameValuePairs.KEY} and captures KEY; any options after the key, up to the
     * closing brace, are dropped with the placeholder.
     */
    private static final Pattern PARAM = Pattern.compile("#\\{ew\\.paramNameValuePairs\\.(\\w+)[^}]*}");
    private static final String NOT_DELETED = "is_deleted = false";

    private final Class<T> entityClass;
    private final JdbcTemplate jdbcTemplate;
    private final String table;
    /** 列名 → 字段（含主键），按声明顺序 */
    private final Map<String, Field> columns = new LinkedHashMap<>();
    /**
     * A single comma-joined list used by SELECT and INSERT, so both name the columns in the same
     * order as the columns map.
     */
    private final String selectColumns;
    private final RowMapper<T> rowMapper = this::mapRow;

    public RepositoryBase(Class<T> entityClass, JdbcTemplate jdbcTemplate) {
        this.entityClass = entityClass;
        this.jdbcTemplate = jdbcTemplate;
        TableInfo info = tableInfo(entityClass);
        this.table = info.getTableName();
        // The key column is put first; updateSql and updateArgs rely on this when they skip the
        // first entry.
        columns.put(info.getKeyColumn(), findField(entityClass, info.getKeyProperty()));
        for (TableFieldInfo f : info.getFieldList()) {
            // Fields are made accessible so writeValue and mapRow can read and set private fields.
            f.getField().setAccessible(true);
            columns.put(f.getColumn(), f.getField());
        }
        this.selectColumns = String.join(", ", columns.keySet());
    }

    private static TableInfo tableInfo(Class<?> entityClass) {
        // Holding the lock makes the cache check and the first-time initialisation one step for
        // constructors running at the same time.
        synchronized (CONFIGURATION) {
            TableInfo info = TableInfoHelper.getTableInfo(entityClass);
            return info != null ? info
                    : TableInfoHelper.initTableInfo(new MapperBuilderAssistant(CONFIGURATION, ""), entityClass);
        }
    }

    private static Field findField(Class<?> type, String name) {
        // The key field may be declared on a superclass, and getDeclaredField only sees the class
        // it is called on, so the search walks up the hierarchy.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // 继续向父类查找
            }
        }
        throw new IllegalStateException("实体 " + type.getName() + " 缺少字段 " + name);
    }

    // ── 查询 ─────────────────────────────────────────────

    @Override
    public T getById(String id) {
        // Soft-deleted rows are excluded; returns null when no row matches.
        List<T> rows = jdbcTemplate.query("SELECT " + selectColumns + " FROM " + table
                + " WHERE id = ? AND " + NOT_DELETED, rowMapper, id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public T firstOrDefault(Consumer<LambdaQueryWrapper<T>> condition) {
        // LIMIT 1 takes the first row in the caller's order, or in whatever order the database
        // returns when no order is set.
        Sql q = build(condition, null, true);
        List<T> rows = jdbcTemplate.query("SELECT " + selectColumns + " FROM " + table + q.where + q.orderBy
                + " LIMIT 1", rowMapper, q.args.toArray());
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public List<T> list() {
        return list(null);
    }

    @Override
    public List<T> list(Consumer<LambdaQueryWrapper<T>> condition) {
        Sql q = build(condition, null, true);
        return jdbcTemplate.query("SELECT " + selectColumns + " FROM " + table + q.where + q.orderBy,
                rowMapper, q.args.toArray());
    }

    @Override
    public PageResult<T> page(Consumer<LambdaQueryWrapper<T>> condition, int page, int limit,
                              SFunction<T, ?> orderBy, boolean isAsc) {
        // The page is 1-based: page 3 with limit 20 gives offset (3-1)*20 = 40. A limit of 0 or
        // less falls back to 10, and a page below 1 is treated as 1.
        int size = limit > 0 ? limit : 10;
        int offset = (Math.max(page, 1) - 1) * size;
        // The extra consumer adds ORDER BY only when orderBy is non-null; the count query uses
        // just the WHERE part.
        Sql q = build(condition, w -> w.orderBy(orderBy != null, isAsc, orderBy), true);
        Long total = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + table + q.where, Long.class,
                q.args.toArray());
        // With no matching rows, the second query is skipped.
        if (total == null || total == 0) {
            return new PageResult<>(Collections.emptyList(), 0);
        }
        List<Object> args = new ArrayList<>(q.args);
        // size and offset go after the filter arguments to match LIMIT ? OFFSET ? at the end of
        // the SQL.
        args.add(size);
        args.add(offset);
        List<T> items = jdbcTemplate.query("SELECT " + selectColumns + " FROM " + table + q.where + q.orderBy
                + " LIMIT ? OFFSET ?", rowMapper, args.toArray());
        return new PageResult<>(items, total);
    }

    @Override
    public long count(Consumer<LambdaQueryWrapper<T>> condition) {
        Sql q = build(condition, null, true);
        Long n = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + table + q.where, Long.class, q.args.toArray());
        return n == null ? 0 : n;
    }

    @Override
    public boolean exists(Consumer<LambdaQueryWrapper<T>> condition) {
        Sql q = build(condition, null, true);
        Boolean b = jdbcTemplate.queryForObject("SELECT EXISTS (SELECT 1 FROM " + table + q.where + ")",
                Boolean.class, q.args.toArray());
        return Boolean.TRUE.equals(b);
    }

    // ── 写入 ─────────────────────────────────────────────

    @Override
    public T insert(T entity) {
        // insertArgs fills a missing id and create time on the entity itself, so the returned
        // entity carries the generated values.
        jdbcTemplate.update(insertSql(), insertArgs(entity));
        return entity;
    }

    @Override
    public void insertBatch(Collection<T> entities) {
        if (entities == null || entities.isEmpty()) return;
        // One statement is run in a batch, and each entity gets its own generated id and create
        // time.
        jdbcTemplate.batchUpdate(insertSql(), entities.stream().map(this::insertArgs).collect(Collectors.toList()));
    }

    @Override
    public T update(T entity) {
        // Every non-key column is written, so fields left null are written as null.
        jdbcTemplate.update(updateSql(), updateArgs(entity));
        return entity;
    }

    @Override
    public void updateBatch(Collection<T> entities) {
        if (entities == null || entities.isEmpty()) return;
        jdbcTemplate.batchUpdate(updateSql(), entities.stream().map(this::updateArgs).collect(Collectors.toList()));
    }

    @Override
    public void softDelete(String id, String deleterUserId, String deleterUserName) {
        softDeleteBatch(List.of(id), deleterUserId, deleterUserName);
    }

    @Override
    public void softDeleteBatch(Collection<String> ids, String deleterUserId, String deleterUserName) {
        if (ids == null || ids.isEmpty()) return;
        // The deleter values are typed VARCHAR so that a null user id or name is still bound with
        // a known SQL type.
        List<Object> args = new ArrayList<>(List.of(
                new SqlParameterValue(Types.VARCHAR, deleterUserId),
                new SqlParameterValue(Types.VARCHAR, deleterUserName),
                LocalDateTime.now(ZoneOffset.UTC)));
        // The ids follow the three SET arguments: two ids give id IN (?, ?) with arguments
        // [userId, userName, time, id1, id2].
        args.addAll(ids);
        jdbcTemplate.update("UPDATE " + table + " SET is_deleted = true, update_by = ?, update_name = ?, update_time = ?"
                + " WHERE id IN (" + placeholders(ids.size()) + ")", args.toArray());
    }

    @Override
    public void hardDelete(String id) {
        // The is_deleted flag is not checked, so soft-deleted rows are removed too.
        jdbcTemplate.update("DELETE FROM " + table + " WHERE id = ?", id);
    }

    @Override
    public void hardDelete(Consumer<LambdaQueryWrapper<T>> condition) {
        // The is_deleted filter is left off, so soft-deleted rows can match; a null condition
        // gives an empty WHERE and deletes every row of the table.
        Sql q = build(condition, null, false);
        jdbcTemplate.update("DELETE FROM " + table + q.where, q.args.toArray());
    }

    // ── SQL 构造 ─────────────────────────────────────────

    /** 翻译后的 WHERE / ORDER BY 片段及参数。 */
    private record Sql(String where, String orderBy, List<Object> args) {
    }

    /**
     * condition runs before extra, so an ORDER BY added by extra comes after any ordering from the
     * caller.
     */
    private Sql build(Consumer<LambdaQueryWrapper<T>> condition, Consumer<LambdaQueryWrapper<T>> extra,
                      boolean notDeleted) {
        LambdaQueryWrapper<T> w = new LambdaQueryWrapper<>(entityClass);
        if (condition != null) condition.accept(w);
        if (extra != null) extra.accept(w);
        Map<String, Object> params = w.getParamNameValuePairs();
        List<Object> args = new ArrayList<>();
        // The normal segment is bound before the ORDER BY segment so that args follow the order of
        // the placeholders in where + orderBy.
        String normal = bind(w.getExpression().getNormal().getSqlSegment(), params, args);
        String orderBy = bind(w.getExpression().getOrderBy().getSqlSegment(), params, args);
        List<String> parts = new ArrayList<>(2);
        // An empty in(...) collection renders IN (), which SQL does not accept; IN (NULL) matches
        // no rows instead.
        if (!normal.isBlank()) parts.add(normal.replace("IN ()", "IN (NULL)"));
        if (notDeleted) parts.add(NOT_DELETED);
        // With no condition and notDeleted set, this gives " WHERE is_deleted = false"; with
        // neither it is empty.
        String where = parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
        return new Sql(where, orderBy, args);
    }

    /** 把 MyBatis 占位符换成 ?，按出现顺序收集参数。 */
    private static String bind(String segment, Map<String, Object> params, List<Object> args) {
        if (segment == null || segment.isEmpty()) return "";
        Matcher m = PARAM.matcher(segment);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // The captured key looks up the wrapper's value, and an absent key adds null.
            args.add(toJdbc(params.get(m.group(1))));
            // The replacement "?" has no $ or backslash, so appendReplacement inserts it
            // literally.
            m.appendReplacement(sb, "?");
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static Object toJdbc(Object value) {
        return value instanceof Enum<?> e ? e.name() : value;
    }

    private static String placeholders(int n) {
        // For n = 3 this gives "?, ?, ?".
        return String.join(", ", Collections.nCopies(n, "?"));
    }

    private String insertSql() {
        return "INSERT INTO " + table + " (" + selectColumns + ") VALUES (" + placeholders(columns.size()) + ")";
    }

    private String updateSql() {
        // skip(1) drops the key column: for columns id, name, age this gives SET name = ?, age = ?
        // WHERE id = ?.
        return "UPDATE " + table + " SET " + columns.keySet().stream().skip(1).map(c -> c + " = ?")
                .collect(Collectors.joining(", ")) + " WHERE id = ?";
    }

    private Object[] insertArgs(T entity) {
        // A missing id becomes a random UUID string.
        if (entity.getId() == null) entity.setId(UUID.randomUUID().toString());
        if (entity.getCreateTime() == null) {
            entity.setCreateTime(LocalDateTime.now(ZoneOffset.UTC));
        }
        return columns.values().stream().map(f -> writeValue(f, entity)).toArray();
    }

    private Object[] updateArgs(T entity) {
        // The update time is overwritten on every update, whatever the entity held.
        entity.setUpdateTime(LocalDateTime.now(ZoneOffset.UTC));
        List<Object> args = columns.values().stream().skip(1).map(f -> writeValue(f, entity))
                .collect(Collectors.toList());
        // The id comes last to fill WHERE id = ?.
        args.add(entity.getId());
        return args.toArray();
    }

    /** 字符串以未指定类型传入，由数据库按列类型（varchar / text / jsonb）解析。 */
    private static Object writeValue(Field f, Object entity) {
        try {
            Object v = f.get(entity);
            return v instanceof String s ? new SqlParameterValue(Types.OTHER, s) : toJdbc(v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ── 结果映射 ─────────────────────────────────────────

    private T mapRow(ResultSet rs, int rowNum) throws SQLException {
        T entity;
        try {
            // The entity must have a no-argument constructor.
            entity = entityClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("无法实例化实体 " + entityClass.getName(), e);
        }
        for (Map.Entry<String, Field> c : columns.entrySet()) {
            Field f = c.getValue();
            Object v = readValue(rs, c.getKey(), f.getType());
            // A SQL NULL for a primitive field is skipped, leaving its default value, because
            // Field.set throws when asked to put null into a primitive.
            if (v == null && f.getType().isPrimitive()) continue;
            try {
                f.set(entity, v);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return entity;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readValue(ResultSet rs, String column, Class<?> type) throws SQLException {
        if (type == LocalDateTime.class) return rs.getObject(column, LocalDateTime.class);
        if (type == String.class) return rs.getString(column);
        Object v = rs.getObject(column);
        if (v == null) return null;
        // The null check on getObject comes first because getBoolean returns false for SQL NULL,
        // so a Boolean field keeps null.
        if (type == boolean.class || type == Boolean.class) return rs.getBoolean(column);
        // The driver's number is narrowed or widened to the field type: a BIGINT read into an int
        // field becomes n.intValue().
        if (v instanceof Number n) {
            if (type == short.class || type == Short.class) return n.shortValue();
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
        }
        // Enums are read by name, the reverse of toJdbc; an unknown name makes Enum.valueOf throw
        // IllegalArgumentException.
        if (type.isEnum()) return Enum.valueOf((Class<Enum>) type, v.toString());
        // Any other type is set as the driver returned it.
        return v;
    }
}
