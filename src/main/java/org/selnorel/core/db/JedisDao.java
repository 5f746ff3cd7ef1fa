/*
 * Persists entities in Redis for AbstractDao, which calls the onSave and onRemove variants
 * directly when isSync is true and otherwise from storageDatabase on its save thread. Reads treat
 * each table as a Redis hash keyed by the encoded primary key, act as loaders for the structure
 * cache, and pass through resultList or resultFirst so queued updates and deletes override stored
 * rows. Each method borrows its own Jedis connection and closes it in a finally block.
 */
package org.selnorel.core.db;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.selnorel.core.cache.CacheEntry;
import org.selnorel.core.context.bytebuf.IByteBuff;
import org.selnorel.core.context.bytebuf.IByteBuffFactory;
import org.selnorel.core.lang.RedisScript;
import org.selnorel.core.plugin.jedis.JedisPlugin;
import org.selnorel.core.server.ServerContext;
import org.selnorel.core.server.ServerPlugins;
import org.selnorel.core.util.BitUtil;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * Redis层
 *
 * @param <T> 实体类型
 */
public abstract class JedisDao<T extends AbstractEntity<T>> extends AbstractDao<T> {
	static final Log log = LogFactory.get(JedisDao.class);

	/**
	 * 获得一个Jedis连接
	 *
	 * @return Jedis
	 */
	protected Jedis getJedis() {
		// Fetches a connection from the registered JedisPlugin; callers must close it, as every
		// method here does.
		return ServerPlugins.me().getPlugin(JedisPlugin.class).getJedis();
	}

	// 每PIPELINE_LIMIT个命令为一个批次
	static int PIPELINE_LIMIT = 512;

	@Override
	protected boolean onSave(T t) {
		Jedis jedis = getJedis();
		try {
			IByteBuffFactory factory = ServerContext.me().getByteBuffFactory();
			IByteBuff byteBuff = factory.allocate();
			// toSave yields the copy to persist and write turns it into the map the byte buffer
			// serializes; the index name is the database name plus "_index_value".
			Map map = (Map) t.toSave().write();
			byteBuff.writeMap(map);
			// 将数据写入Redis
			RedisScript.put(jedis, getTableName(), getDBName() + "_index_value", t.pk(), byteBuff.array(),
					t.getIndexKey());

		} finally {
			jedis.close();
		}
		// Returns true whenever no exception escapes; storageDatabase clears its pending map only
		// on true, so a thrown error leaves entries queued for the next flush.
		return true;
	}

	@Override
	protected boolean onRemove(T t) {
		Jedis jedis = getJedis();
		try {

			RedisScript.remove(jedis, getTableName(), getDBName() + "_index_value", t.pk());
		} finally {
			jedis.close();
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean onSave(T... t) {
		Jedis jedis = getJedis();
		// redis管道批量传输
		Pipeline p = jedis.pipelined();
		try {
			IByteBuffFactory factory = ServerContext.me().getByteBuffFactory();
			IByteBuff byteBuff = factory.allocate();
			int i = 0;
			for (T t1 : t) {
				// With the limit of 512 and 1000 entities, clear runs once at i = 512 and again
				// after the loop; the i != 0 test keeps it from running before the first put.
				if (i % PIPELINE_LIMIT == 0 && i != 0) {
					p.clear();
				}
				byteBuff.clear();
				Map map = (Map) t1.toSave().write();
				byteBuff.writeMap(map);
				// 将数据写入Redis
				RedisScript.put(p, getTableName(), getDBName() + "_index_value", t1.pk(), byteBuff.array(),
						t1.getIndexKey());
				i++;
			}
			p.clear();

		} finally {
			jedis.close();
		}
		return true;
	}

	@Override
	protected boolean onRemove(T... t) {
		Jedis jedis = getJedis();
		Pipeline p = jedis.pipelined();
		try {
			for (T t1 : t) {
				RedisScript.remove(p, getTableName(), getDBName() + "_index_value", t1.pk());
			}
			// sync sends the queued removes and reads their replies before the connection is
			// closed.
			p.sync();
		} finally {
			jedis.close();
		}
		return true;
	}

	@Override
	protected boolean onSave(Collection<T> coll) {
		Jedis jedis = getJedis();
		// redis管道批量传输
		Pipeline p = jedis.pipelined();
		try {
			IByteBuffFactory factory = ServerContext.me().getByteBuffFactory();
			IByteBuff byteBuff = factory.allocate();
			int i = 0;
			for (T t1 : coll) {
				if (i % PIPELINE_LIMIT == 0 && i != 0) {
					p.clear();
				}
				byteBuff.clear();
				Map map = (Map) t1.toSave().write();
				byteBuff.writeMap(map);
				// 将数据写入Redis
				RedisScript.put(p, getTableName(), getDBName() + "_index_value", t1.pk(), byteBuff.array(),
						t1.getIndexKey());
				i++;
			}
			p.clear();
		} finally {
			jedis.close();
		}
		return true;
	}

	@Override
	protected boolean onRemove(Collection<T> coll) {
		Jedis jedis = getJedis();
		Pipeline p = jedis.pipelined();
		try {
			for (T t1 : coll) {
				RedisScript.remove(p, getTableName(), getDBName() + "_index_value", t1.pk());
			}
			p.clear();
		} finally {
			jedis.close();
		}
		return true;
	}

	@Override
	public boolean existsTable() {
		Jedis jedis = getJedis();
		try {
			return jedis.exists(this.toBytes(getTableName()));
		} finally {
			jedis.close();
		}
	}

	@Override
	public boolean createTable() {
		return true;
	}

	@Override
	public List<T> findAll() {
		// The filter accepts everything, so resultList keeps each pending update not also pending
		// delete, then stored rows whose pk is in neither queue.
		return resultList(() -> {
			return getCache().getAllOrFunction(() -> {
				List<CacheEntry<Object, T>> cacheEntrys = new ArrayList<>();
				Jedis jedis = getJedis();
				IByteBuffFactory factory = ServerContext.me().getByteBuffFactory();
				try {
					// One hgetAll returns every field of the table hash; each value is decoded by
					// the server's byte buffer, and rows decoding to a null map are dropped.
					Map<byte[], byte[]> all = jedis.hgetAll(this.toBytes(getTableName()));
					Map<Integer, Object> map = null;
					IByteBuff byteBuff = null;
					for (Map.Entry<byte[], byte[]> e : all.entrySet()) {
						byteBuff = factory.wrap(e.getValue());
						map = byteBuff.readMap();
						if (map != null) {
							T entity = createEntity().read(map);
							cacheEntrys.add(new CacheEntry<Object, T>(entity.pk(), entity));
						}
					}
				} finally {
					jedis.close();
				}
				return cacheEntrys;
			});
		}, t -> {
			return true;
		});
	}

	@Override
	public T findByPrimaryKey(Object primaryKey) {
		// resultFirst checks pending updates for this pk first, so an unsaved change wins over
		// Redis, and a pending delete of that pk yields null.
		return resultFirst(() -> {
			return getCache().getOrFunction(primaryKey, k -> {
				Jedis jedis = getJedis();
				IByteBuffFactory factory = ServerContext.me().getByteBuffFactory();
				IByteBuff byteBuff = null;
				try {
					// The field is the key encoded by toBytes; hget gives null for an absent
					// field, which becomes a null result.
					byte[] data = jedis.hget(this.toBytes(getTableName()), this.toBytes(k));
					if (data == null)
						return null;
					byteBuff = factory.wrap(data);
					Map<Integer, Object> map = byteBuff.readMap();
					return createEntity().read(map);
				} finally {
					byteBuff = null;
					jedis.close();
				}
			});
		}, t -> {
			return ObjectUtil.equal(t.pk(), primaryKey);
		});
	}

	/**
	 * Encodes a String as UTF-8, an Integer as 4 bytes and a Long as 8 bytes through BitUtil; any
	 * other type, including null, yields null.
	 */
	public byte[] toBytes(Object obj) {
		byte[] bytes = null;
		if (obj instanceof String) {
			String v = (String) obj;
			try {
				bytes = v.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if (obj instanceof Integer) {
			int v = (int) obj;
			bytes = new byte[4];
			BitUtil.putInt(bytes, 0, v);
		} else if (obj instanceof Long) {
			long v = (long) obj;
			bytes = new byte[8];
			BitUtil.putLong(bytes, 0, v);
		}
		return bytes;
	}

}
