/*
 * Static wrapper around one JedisCluster, built once in the static initializer from
 * redis.properties. It offers the same string, hash, counter and delete helpers as RedisUtil. Each
 * helper calls the shared cluster directly, with no explicit borrowing or returning of
 * connections. If initialization fails, the error is only printed and jedis stays null, so every
 * later call throws NullPointerException.
 */
package bap.plugins.upload.utils.redis;

import bap.util.StringUtil;
import bap.util.properties.PropertiesUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * @Description: 定义Redis工具类（文件上传组件中用到）
 */
public class RedisClusterUtil {

    /**
     * Shared by all threads and assigned only in the static block.
     */
    private static JedisCluster jedis = null;
    /**
     * 可用连接实例的最大数目，默认值为8；
     * 如果赋值为-1，则表示不限制；如果pool已经分配了maxTotal个jedis实例，则此时pool的状态为exhausted(耗尽)。
     */
    private static Integer MAX_TOTAL = 1024;
    /**
     * 控制一个pool最多有多少个状态为idle(空闲的)jedis实例，默认值也是8。
     */
    private static Integer MAX_IDLE = 200;
    /**
     * 等待可用连接的最大时间，单位毫秒，默认值为-1，表示永不超时。
     * 如果超过等待时间，则直接抛出JedisConnectionException；
     */
    private static Integer MAX_WAIT_MILLIS = 10000;
    /**
     * 在borrow一个jedis实例时，是否提前进行validate操作；如果为true，则得到的jedis实例均是可用的；
     */
    private static Boolean TEST_ON_BORROW = true;
    /**
     * 在空闲时检查有效性, 默认false
     */
    private static Boolean TEST_WHILE_IDLE = true;
    /**
     * 在还会给pool时，是否提前进行validate操作
     */
    private static Boolean TEST_ON_RETURN = true;

    /**
     * 赋值方式全局变量
     */
    static String redis_time_out_setval = PropertiesUtil.getValue("redis.properties", "redis_time_out_setval");

    /**
     * redis获取权限认证
     */
    private static String AUTH = PropertiesUtil.getValue("redis.properties", "redis_password");

    static {
        // Static fields above are initialized in textual order before this block runs, so AUTH and
        // the pool limits are already set here.
        try {
            JedisPoolConfig config = new JedisPoolConfig();
            config.setMaxTotal(MAX_TOTAL);
            config.setMaxIdle(MAX_IDLE);
            config.setMaxWaitMillis(MAX_WAIT_MILLIS);
            config.setTestOnBorrow(TEST_ON_BORROW);
            config.setTestWhileIdle(TEST_WHILE_IDLE);
            config.setTestOnReturn(TEST_ON_RETURN);

            String redis_ip = PropertiesUtil.getValue("redis.properties", "redis_ip");
            Set<HostAndPort> jedisClusterNode = new HashSet<HostAndPort>();
            String[] hosts = redis_ip.split(",");
            for (String address : hosts) {
                // redis_ip is a comma list of host:port pairs, so "hostA:7000,hostB:7001" gives
                // two seed nodes; an entry without a colon throws, and the catch below swallows
                // it.
                String parts[] = address.split(":");
                jedisClusterNode.add(new HostAndPort(parts[0], Integer.valueOf(parts[1])));
            }
            // Uses 1000 ms connection and socket timeouts and at most 5 redirection attempts; the
            // pool config applies to each node's pool.
            jedis = new JedisCluster(jedisClusterNode, 1000, 1000, 5, AUTH, config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回redis实例jedis
     *
     * @return JedisCluster
     */
    public static JedisCluster getJedis() {
        return jedis;
    }

    public static String get(String key) {
        return jedis.get(key);
    }

    /**
     * 设置string类型的key value
     *
     * @param key
     * @param value
     */
    public static void set(String key, String value) {
        // When redis_time_out_setval is blank the key never expires; otherwise it is read as
        // seconds, so "3600" keeps the value for one hour.
        if (StringUtil.isBlank(redis_time_out_setval)) {
            jedis.set(key, value);
        } else {
            jedis.setex(key, Integer.valueOf(redis_time_out_setval), value);
        }
    }

    /**
     * 设置hash类型的key field
     *
     * @param key
     * @param hash
     */
    public static void sethash(String key, HashMap<String, String> hash) {

        jedis.hmset(key, hash);

    }

    /**
     * 取得redis值
     *
     * @param key
     * @param field
     * @return
     */
    public static String gethash(String key, String field) {

        return jedis.hget(key, field);
    }

    /**
     * 删除某个字段
     *
     * @param key
     * @param field
     * @return
     */
    public static Long delhash(String key, String field) {

        return jedis.hdel(key, field);
    }

    /**
     * 查询某个key是否存在
     *
     * @param key
     * @return true/false
     */
    public static boolean exists(String key) {
        return jedis.exists(key);
    }

    /**
     * 自增
     *
     * @param key
     * @param cacheSeconds
     * @return
     */
    public static long setIncr(String key, int cacheSeconds) {
        // INCR treats a missing key as 0 and returns 1; a cacheSeconds of 0 skips EXPIRE and
        // leaves any existing TTL as it was.
        long result = jedis.incr(key);
        if (cacheSeconds != 0) {
            jedis.expire(key, cacheSeconds);
        }
        return result;
    }

    /**
     * 删除该条数据
     *
     * @param key
     */
    public static boolean del(String key) {
        // Returns false both when the key is missing and when DEL removed nothing; the existence
        // check and the delete are two separate commands.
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
    }

    /**
     * 删除全部
     *
     * @return
     */
    public static boolean delall() {
        // This clears the data of every master node, not only the keys used by the upload component.
        for (JedisPool pool : jedis.getClusterNodes().values()) {
            // Try-with-resources returns each node connection to its pool; only nodes reporting
            // the master role are flushed.
            try (Jedis node = pool.getResource()) {
                if (node.info("replication").contains("role:master")) {
                    node.flushDB();
                }
            }
        }
        // Always true; a node failure throws instead of returning false.
        return true;
    }


}
