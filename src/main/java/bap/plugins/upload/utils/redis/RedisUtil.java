/*
 * Static helpers for one Redis server, used by the upload component for strings, hashes, counters
 * and deletes. A JedisPool configured from redis.properties is built during class initialization.
 * Every method borrows one Jedis from that pool and closes it in a finally block, which returns it
 * to the pool. getInstance and the private constructor carry no state, since every member is
 * static.
 */
package bap.plugins.upload.utils.redis;

import bap.util.StringUtil;
import bap.util.properties.PropertiesUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * @Description: 定义Redis工具类（文件上传组件中用到）
 */
@Service
public class RedisUtil {


    public static void main(String[] args) {

    }

    /**
     * 赋值方式全局变量
     */
    static String redis_ip = PropertiesUtil.getValue("redis.properties", "redis_ip");
    /**
     * Static initializers run in textual order: redis_ip is read first, this pool is built, and
     * then the static block below replaces it with the configured pool the methods use.
     */
    private static JedisPool pool = new JedisPool(new JedisPoolConfig(), redis_ip);
    static String redis_time_out_setval = PropertiesUtil.getValue("redis.properties", "redis_time_out_setval");

    static {
        JedisPoolConfig config = new JedisPoolConfig();
        // Allows at most 200 connections; a borrow waits up to 1000 ms before failing, and
        // connections are not tested on borrow.
        config.setMaxTotal(200);
        config.setMinIdle(1);
        config.setMaxIdle(5);
        config.setMaxWaitMillis(1000 * 1l);
        config.setTestOnBorrow(false);
        String redis_port = PropertiesUtil.getValue("redis.properties", "redis_port");
        String redis_password = PropertiesUtil.getValue("redis.properties", "redis_password");
        String redis_database = PropertiesUtil.getValue("redis.properties", "redis_database");
        String redis_time_out = PropertiesUtil.getValue("redis.properties", "redis_time_out");
        // Port, timeout and database index must be numeric strings, or Integer.valueOf throws and
        // class initialization fails.
        pool = new JedisPool(config, redis_ip, Integer.valueOf(redis_port), Integer.valueOf(redis_time_out), redis_password, Integer.valueOf(redis_database));
    }

    /**
     * 构造方法
     */
    private RedisUtil() {
    }

    /**
     * 获得RedisUtil的实例
     *
     * @return RedisUtil
     */
    public static RedisUtil getInstance() {
        return new RedisUtil();
    }

    public static String get(String key) {

        Jedis jedis = pool.getResource();
        try {

            return jedis.get(key);
        } finally {
            // 返还到连接池
            jedis.close();
        }
    }

    /**
     * 设置string类型的key value
     *
     * @param key
     * @param value
     */
    public static void set(String key, String value) {
        System.out.println(pool);

        Jedis jedis = pool.getResource();

        try {
            if (StringUtil.isBlank(redis_time_out_setval)) {
                jedis.set(key, value);
            } else {
                // A non-blank redis_time_out_setval is an expiry in seconds applied to every set;
                // blank means the key never expires.
                jedis.setex(key, Integer.valueOf(redis_time_out_setval), value);
            }

        } finally {
            // 返还到连接池
            jedis.close();
        }
    }

    /**
     * 设置hash类型的key field
     *
     * @param key
     * @param hash
     */
    public static void sethash(String key, HashMap<String, String> hash) {

        Jedis jedis = pool.getResource();
        try {
            // HMSET writes or overwrites only the given fields and keeps the rest of the hash,
            // which lets FinalOperationService add one attachment per call.
            jedis.hmset(key, hash);

        } finally {
            // 返还到连接池
            jedis.close();
        }
    }

    /**
     * 取得redis值
     *
     * @param key
     * @param field
     * @return
     */
    public static String gethash(String key, String field) {

        Jedis jedis = pool.getResource();
        try {

            return jedis.hget(key, field);
        } finally {
            // 返还到连接池
            jedis.close();
        }
    }

    /**
     * 删除某个字段
     *
     * @param key
     * @param field
     * @return
     */
    public static Long delhash(String key, String field) {
        Jedis jedis = pool.getResource();
        try {

            // Returns the number of fields removed, which is 0 when the field or the key is
            // missing.
            return jedis.hdel(key, field);
        } finally {
            // 返还到连接池
            jedis.close();
        }
    }

    /**
     * 查询某个key是否存在
     *
     * @param key
     * @return true/false
     */
    public static boolean exists(String key) {
        Jedis jedis = pool.getResource();
        try {
            return jedis.exists(key);
        } finally {
            // 返还到连接池
            jedis.close();
        }
    }

    /**
     * 自增
     *
     * @param key
     * @param cacheSeconds
     * @return
     */
    public static long setIncr(String key, int cacheSeconds) {
        // The borrow happens inside try, so jedis can still be null in finally if the pool throws.
        Jedis jedis = null;
        long result = 0;
        try {
            jedis = pool.getResource();
            result = jedis.incr(key);
            if (cacheSeconds != 0) {
                jedis.expire(key, cacheSeconds);
            }
        } finally {
            // 返还到连接池
            if (jedis != null) {
                jedis.close();
            }
        }
        return result;
    }

    /**
     * 删除该条数据
     *
     * @param key
     */
    public static boolean del(String key) {

        Jedis jedis = pool.getResource();
        try {
            // False both for a missing key and for a delete that removed nothing.
            if (jedis.exists(key)) {
                if (jedis.del(key) == 1) {
                    System.out.println("\u5220\u9664\u6210\u529f");
                    return true;
                } else {
                    System.out.println("\u5220\u9664\u5931\u8d25");
                    return false;
                }
            } else {
                System.out.println("\u6570\u636e\u4e0d\u5b58\u5728");
                return false;
            }
        } finally {
            // 返还到连接池
            jedis.close();
        }
    }

    /**
     * 删除全部
     *
     * @return
     */
    public static boolean delall() {
        Jedis jedis = pool.getResource();
        try {
            // FLUSHDB clears every key in the configured database index, not only upload keys.
            jedis.flushDB();
        } finally {
            // 返还到连接池
            jedis.close();
        }

        return true;
    }

    /**
     * 根据key模糊查找删除
     *
     * @return
     */
    public static boolean delbykey(String key) {
        Jedis jedis = pool.getResource();
        try {
            // KEYS scans the whole database; the prefix "uploadFile" also matches "uploadFileX",
            // and glob characters in key act as patterns.
            Set<String> set = jedis.keys(key + "*");
            Iterator<String> iterator = set.iterator();
            while (iterator.hasNext()) {
                String matchedKey = iterator.next();
                // Each match is deleted through del on a second pooled connection; the loop stops
                // at the first key that is already gone or fails, and returns false.
                if (!del(matchedKey)) {
                    return false;
                }
            }

            return true;
        } finally {
            // 返还到连接池
            jedis.close();
        }

    }

}
