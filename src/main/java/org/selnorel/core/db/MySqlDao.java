/*
 * Persists entities of type T in a relational table through Apache Commons DbUtils, with
 * connections taken from the DataSourcePlugin. Subclasses supply the save and delete statements.
 * Saves bind the Object[] from toSave().write() to getSaveSql(), and removals bind the primary key
 * as the single parameter of getDeleteSql(). Every query helper builds a fresh QueryRunner into
 * the shared queryRunner field, maps result rows to entities through createEntity().read, and logs
 * any SQLException before rethrowing it as a RuntimeException. The lookups pass their loaders to
 * the cache and result helpers inherited from AbstractDao.
 */
package org.selnorel.core.db;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.selnorel.core.cache.CacheEntry;
import org.selnorel.core.plugin.datasource.DataSourcePlugin;
import org.selnorel.core.server.ServerPlugins;

/**
 * <p>
 * MySqlDao
 * </p>
 */
public abstract class MySqlDao<T extends AbstractEntity<T>> extends AbstractDao<T> {

    final static Log log = LogFactory.get(MySqlDao.class);

    /**
     * Every helper reassigns this field before it runs, so it holds only the runner of the latest
     * call.
     */
    protected QueryRunner queryRunner;

    protected DataSource getDataSource() {
        return ServerPlugins.me().getPlugin(DataSourcePlugin.class).getDataSource();
    }

    /**
     * 获取SaveSql
     *
     * @return saveSql
     */
    protected abstract String getSaveSql();

    /**
     * 获取DeleteSql
     *
     * @return deleteSql
     */
    protected abstract String getDeleteSql();

    @Override
    protected boolean onSave(T t) {
        // The cast requires write() to yield an Object[]; its elements are bound in order to the
        // placeholders of getSaveSql().
        update(getSaveSql(), (Object[]) t.toSave().write());
        return true;
    }

    @Override
    protected boolean onRemove(T t) {
        // The key is passed as one value, so the delete statement receives exactly one bound
        // parameter.
        update(getDeleteSql(), t.pk());
        return true;
    }

    @Override
    protected boolean onSave(T... t) {
        int index = 0;
        // Rows are left unallocated because each one is replaced by the array that write()
        // returns; three entities give three rows, run as one batch.
        Object[][] params = new Object[t.length][];
        for (T entity : t) {
            params[index] = (Object[]) entity.toSave().write();
            index++;
        }
        batchUpdate(getSaveSql(), params);

        return true;
    }

    @Override
    protected boolean onRemove(T... t) {
        int index = 0;
        // Each row is pre-sized to one slot, so the loop can store the key at [index][0]; two
        // entities give {{pk1},{pk2}}.
        Object[][] params = new Object[t.length][1];
        for (T entity : t) {
            params[index][0] = entity.pk();
            index++;
        }
        batchUpdate(getDeleteSql(), params);
        return true;
    }

    @Override
    protected boolean onSave(Collection<T> coll) {
        int index = 0;
        Object[][] params = new Object[coll.size()][];
        for (T entity : coll) {
            params[index] = (Object[]) entity.toSave().write();
            index++;
        }
        batchUpdate(getSaveSql(), params);

        return true;
    }

    @Override
    protected boolean onRemove(Collection<T> coll) {
        int index = 0;
        Object[][] params = new Object[coll.size()][1];
        for (T entity : coll) {
            params[index][0] = entity.pk();
            index++;
        }
        batchUpdate(getDeleteSql(), params);
        return true;
    }

    @Override
    public List<T> findAll() {
        return resultList(() -> getCache().getAllOrFunction(() -> {
            // Loads every row of the table and keys each entity by pk() for the cache; the t ->
            // true filter keeps them all.
            List<T> ts = find("SELECT * FROM " + getTableName());
            List<CacheEntry<Object, T>> cacheEntrys = new ArrayList<>(ts.size());
            for (T entity : ts) {
                cacheEntrys.add(new CacheEntry<>(entity.pk(), entity));
            }
            return cacheEntrys;
        }), t -> true);
    }

    @Override
    public T findByPrimaryKey(Object primaryKey) {
        // The loader runs SELECT * FROM table WHERE keyField = ? with k bound and yields null when
        // no row matches. The predicate checks the entity's key against primaryKey with null-safe
        // equality.
        return resultFirst(() -> getCache().getOrFunction(primaryKey, k -> findFirst(
                MessageFormat.format("SELECT * FROM {0} WHERE {1} = ?", getTableName(), getPKFieldName()), k)), t -> ObjectUtil.equal(t.pk(), primaryKey));
    }

    /**
     * 更新SQL语句
     *
     * @param sql 被执行的SQL
     * @return 执行SQL后影响的行数
     */
    protected int update(String sql) {
        // The null literal resolves to the Object[] overload, the more specific one, so the
        // statement runs with no bound parameters rather than with one null parameter.
        return update(sql, null);
    }

    /**
     * 执行SQL 语句
     *
     * @param sql   被执行的SQL，使用“?”做为占位符
     * @param param 占位符对应的值
     * @return 执行SQL后影响的行数
     */
    protected int update(String sql, Object param) {
        // Wraps a single value, even null, in a one-element array, so exactly one placeholder is
        // bound.
        return update(sql, new Object[]{param});
    }

    /**
     * 执行含占位符的SQL语句
     *
     * @param sql    被执行的SQL，使用“?”做为占位符
     * @param params 占位符对应的值
     * @return 执行SQL后影响的行数
     */
    protected int update(String sql, Object[] params) {
        queryRunner = new QueryRunner(getDataSource());
        int affectedRows = 0;
        try {
            if (params == null) {
                affectedRows = queryRunner.update(sql);
            } else {
                affectedRows = queryRunner.update(sql, params);
            }
        } catch (SQLException e) {
            log.error(e);
            // Callers receive an unchecked exception that carries the SQL error message; the
            // original exception goes only to the log.
            throw new RuntimeException(e.getMessage());
        }
        return affectedRows;
    }

    /**
     * 执行含占位符的SQL语句〔批量操作〕
     *
     * @param sql    被执行的SQL，使用“?”做为占位符
     * @param params 占位符对应的值
     * @return 执行SQL后影响的行数
     */
    protected int[] batchUpdate(String sql, Object[][] params) {
        queryRunner = new QueryRunner(getDataSource());
        int[] affectedRows = new int[0];
        try {
            // Returns one affected-row count per parameter row; a failure throws before the empty
            // default is returned.
            affectedRows = queryRunner.batch(sql, params);
        } catch (SQLException e) {
            log.error(e);
            throw new RuntimeException(e.getMessage());
        }
        return affectedRows;
    }

    /**
     * 执行查询并映射为对象，多行
     *
     * @param sql SQL语句
     * @return 执行结果集合
     */
    protected List<T> find(String sql) {
        // As with update(sql), the null literal picks the Object[] overload, so the query runs
        // without parameters.
        return find(sql, null);
    }

    /**
     * 按条件查询，并映射为对象，多行
     *
     * @param sql   SQL语句
     * @param param 参数
     * @return 执行结果集合
     */
    protected List<T> find(String sql, Object param) {
        return find(sql, new Object[]{param});
    }

    /**
     * 按条件查询，并映射为对象，多行
     *
     * @param sql    SQL语句，包含占位符
     * @param params 参数数组
     * @return 执行结果集合
     */
    protected List<T> find(String sql, Object[] params) {
        queryRunner = new QueryRunner(getDataSource());
        List<Object[]> arrays = new ArrayList<>();
        List<T> list = new ArrayList<>();
        try {
            if (params == null) {
                // ArrayListHandler gives one Object[] per row in column order, and read(array)
                // maps it onto a new entity; no rows gives an empty list.
                arrays = queryRunner.query(sql, new ArrayListHandler());
            } else {
                arrays = queryRunner.query(sql, new ArrayListHandler(), params);
            }
            for (Object[] array : arrays) {
                T t = createEntity();
                t.read(array);
                list.add(t);
            }
            arrays.clear();
            arrays = null;
        } catch (SQLException e) {
            log.error(e);
            throw new RuntimeException(e.getMessage());
        }
        return list;
    }

    /**
     * 执行查询并映射为对象，单行
     */
    protected T findFirst(String sql) {
        return findFirst(sql, null);
    }

    /**
     * 按条件查询，并映射为对象，单行
     *
     * @param sql   SQL语句
     * @param param 参数
     * @return 执行结果
     */
    protected T findFirst(String sql, Object param) {
        return findFirst(sql, new Object[]{param});
    }

    /**
     * 按条件查询，并映射为对象，单行
     *
     * @param sql    SQL语句，包含占位符
     * @param params 参数数组
     * @return 执行结果
     */
    protected T findFirst(String sql, Object[] params) {
        queryRunner = new QueryRunner(getDataSource());
        Object[] array = null;
        T t = null;
        try {
            if (params == null) {
                array = queryRunner.query(sql, new ArrayHandler());
            } else {
                array = queryRunner.query(sql, new ArrayHandler(), params);
            }
            // ArrayHandler reads only the first row and returns an empty array when there are no
            // rows; isNotEmpty treats that and null alike, so t stays null.
            if (ArrayUtil.isNotEmpty(array)) {
                t = createEntity();
                t.read(array);
                array = null;
            }
        } catch (SQLException e) {
            log.error(e);
            throw new RuntimeException(e.getMessage());
        }
        return t;
    }

    @Override
    public boolean existsTable() {
        queryRunner = new QueryRunner(getDataSource());
        boolean isExist = false;
        // SHOW TABLES IN db names its result column Tables_in_ followed by the database name, so
        // the WHERE clause filters that column against the table name bound to the placeholder.
        String sql = "SHOW TABLES IN " + getDBName() + " WHERE Tables_in_" + getDBName() + " = ?";
        try {
            Map<String, Object> rel = queryRunner.query(sql, new MapHandler(), new Object[]{getTableName()});
            // MapHandler returns null when no row matches, so any returned row means the table
            // exists.
            if (rel != null) {
                isExist = true;
            }
        } catch (SQLException e) {
            log.error(e);
            throw new RuntimeException(e.getMessage());
        }
        return isExist;
    }

    // Scalar handler that turns BigInteger results into long
    private ScalarHandler scalarHandler = new ScalarHandler() {

        @Override
        public Object handle(ResultSet rs) throws SQLException {
            // super.handle returns the first column of the first row, or null when there are no
            // rows; longValue() keeps only the low 64 bits of a BigInteger.
            Object obj = super.handle(rs);
            if (obj instanceof BigInteger) {
                return ((BigInteger) obj).longValue();
            }
            return obj;
        }

    };

    protected List<T> queryList(Function<String, String> function) {
        queryRunner = new QueryRunner(getDataSource());
        List<Object[]> arrays = new ArrayList<>();
        List<T> list = new ArrayList<>();
        try {
            // The function receives the base statement SELECT * FROM table and returns the full
            // SQL, for example with a WHERE or LIMIT clause added. No parameters are bound, so any
            // condition values must already be in the returned string.
            String sql = MessageFormat.format("SELECT * FROM {0}", getTableName());
            sql = function.apply(sql);
            arrays = queryRunner.query(sql, new ArrayListHandler());
            for (Object[] array : arrays) {
                T t = createEntity();
                t.read(array);
                list.add(t);
            }

            arrays.clear();
            arrays = null;
        } catch (SQLException e) {
            log.error(e);
            throw new RuntimeException(e.getMessage());
        }
        return list;
    }

    protected long queryListCount(Function<String, String> function) {
        queryRunner = new QueryRunner(getDataSource());
        Number num = null;
        try {
            String sql = MessageFormat.format("SELECT * FROM {0}", getTableName());
            sql = function.apply(sql);
            // scalarHandler reads the first column of the first row of whatever SQL the function
            // returns, so that column must hold the count.
            num = (Number) queryRunner.query(sql, scalarHandler);
        } catch (SQLException e) {
            log.error(e);
            throw new RuntimeException(e.getMessage());
        }
        // A missing row, and so a null scalar, is reported as -1 rather than 0.
        return num != null ? num.longValue() : -1;
    }

}
