/*
 * Generic base for table DAOs. The constructor reads the entity class from the subclass's type
 * arguments, along with its @Table name and its non-@Id @Column fields. Spring then injects a
 * DataSource, and the query, insert, update and delete methods run named-parameter SQL through one
 * NamedParameterJdbcTemplate. Query and UpdateSql carry the SQL text and parameter maps, and rows
 * come back as entities through BeanPropertyRowMapper.
 */
package com.eldero.common.basedao;

import com.eldero.common.annotation.Column;
import com.eldero.common.annotation.Id;
import com.eldero.common.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * 基于JDBC的DAO基类，K为主键类型，E为带@Table和@Column注解的实体
 */
public abstract class BaseJdbcDAO<K, E> {

	private NamedParameterJdbcTemplate jdbcTemplate;
	private Class<E> entityClass;
	private String tableName;
	/**@Column字段，不含@Id*/
	private List<Field> columns = new ArrayList<Field>();

	@SuppressWarnings("unchecked")
	public BaseJdbcDAO() {
		// This works only when the concrete DAO directly extends BaseJdbcDAO with real type
		// arguments, e.g. extends BaseJdbcDAO<Long, SomeEntity>, where index 1 is E. A deeper
		// subclass or a raw type makes the cast to ParameterizedType fail.
		entityClass = (Class<E>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[1];
		// An entity class without @Table gives null here, and the constructor throws
		// NullPointerException.
		tableName = entityClass.getAnnotation(Table.class).name();
		// getDeclaredFields covers only fields declared on the entity class itself, not inherited
		// ones; the @Id field is skipped so that insert leaves the key to the database.
		for (Field field : entityClass.getDeclaredFields()) {
			if (field.isAnnotationPresent(Column.class) && !field.isAnnotationPresent(Id.class)) {
				field.setAccessible(true);
				columns.add(field);
			}
		}
	}

	/**
	 * Until Spring calls this, jdbcTemplate is null, so these DAOs only work when obtained as
	 * Spring beans.
	 */
	@Autowired
	public void setDataSource(DataSource dataSource) {
		jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
	}

	public Query createQuery(String sql) {
		return new Query(sql);
	}

	/**
	 * 查询实体的语句，不含条件
	 * @return
	 */
	public String getEntitySql() {
		return "SELECT * FROM " + tableName;
	}

	public int queryForInteger(Query query) {
		// This is a narrowing cast, so a value above Integer.MAX_VALUE wraps: 2147483648 becomes
		// -2147483648.
		return (int) queryForLong(query);
	}

	/**
	 * 查询一个数值，没有结果时为0
	 * @param query
	 * @return
	 */
	public long queryForLong(Query query) {
		// Spring's queryForObject throws when the query yields no row at all. The 0 below covers a
		// row whose value is SQL NULL, such as SUM over no rows.
		Long value = jdbcTemplate.queryForObject(query.getSql(), query.getParameters(), Long.class);
		return value == null ? 0 : value;
	}

	/**
	 * 查询一个实体，没有时为null
	 * @param query
	 * @return
	 */
	public E queryForEntity(Query query) {
		// Every matching row is mapped before the first is taken, so a query that can match many
		// rows should limit itself.
		List<E> entities = queryForEntities(query);
		return entities.isEmpty() ? null : entities.get(0);
	}

	public List<E> queryForEntities(Query query) {
		return jdbcTemplate.query(query.getSql(), query.getParameters(), new BeanPropertyRowMapper<E>(entityClass));
	}

	/**
	 * 插入实体，主键由数据库生成
	 * @param entity
	 */
	public void insert(E entity) {
		StringBuilder names = new StringBuilder();
		StringBuilder values = new StringBuilder();
		Map<String, Object> parameters = new HashMap<String, Object>();
		try {
			for (Field field : columns) {
				// Column and parameter names are the lower-cased field names: fields fileSize and
				// name give INSERT INTO t (filesize,name) VALUES (:filesize,:name).
				String column = field.getName().toLowerCase();
				names.append(names.length() == 0 ? "" : ",").append(column);
				values.append(values.length() == 0 ? ":" : ",:").append(column);
				parameters.put(column, field.get(entity));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		jdbcTemplate.update("INSERT INTO " + tableName + " (" + names + ") VALUES (" + values + ")", parameters);
	}

	/**
	 * 执行更新语句
	 * @param updateSql
	 * @return 有记录被更新时为true
	 */
	public boolean update(UpdateSql updateSql) {
		// Matching no rows gives false rather than an exception.
		return jdbcTemplate.update(updateSql.getSql(), updateSql.getParameters()) > 0;
	}

	public int delete(Query query) {
		return jdbcTemplate.update(query.getSql(), query.getParameters());
	}
}
