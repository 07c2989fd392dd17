/*
 * Exercises the static Redis helpers against live servers. RedisUtil runs with its usual settings,
 * while RedisClusterUtil runs with a redis.properties written to a temporary folder, which a fresh
 * class loader sees first. The cluster class lives in that loader, not the test's, so it is
 * reached by reflection: call finds a public method by name and argument count and invokes it
 * statically.
 */
package bap.plugins.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bap.plugins.upload.utils.redis.RedisUtil;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RedisUtil against the local Redis, RedisClusterUtil against the three-node cluster that run.sh starts. */
class RedisTest {
	@TempDir
	Path settings;

	@Test
	void redisUtilCalls() {
		// The nanoTime suffix keeps this run's keys apart from those of earlier runs.
		String key = "redis-test-" + System.nanoTime();
		RedisUtil.set(key + ":a", "1");
		RedisUtil.set(key + ":b", "2");
		assertEquals("1", RedisUtil.get(key + ":a"));
		assertTrue(RedisUtil.exists(key + ":b"));
		RedisUtil.sethash(key, new HashMap<>(Map.of("f", "v")));
		assertEquals("v", RedisUtil.gethash(key, "f"));
		// delhash answers the number of fields removed, 1 here, and the field then reads as null.
		assertEquals(1L, RedisUtil.delhash(key, "f"));
		assertNull(RedisUtil.gethash(key, "f"));
		// setIncr starts a missing counter at 1 and adds one per call, so the second call gives 2
		// even though the second argument changes from 60 to 0.
		assertEquals(1, RedisUtil.setIncr(key + ":n", 60));
		assertEquals(2, RedisUtil.setIncr(key + ":n", 0));
		assertTrue(RedisUtil.del(key + ":n"));
		assertFalse(RedisUtil.del(key + ":n"));
		// With the prefix key + ":" this answers true and removes key:a.
		assertTrue(RedisUtil.delbykey(key + ":"));
		assertFalse(RedisUtil.exists(key + ":a"));
		RedisUtil.set(key, "x");
		// delall answers true and removes even the key set just before it.
		assertTrue(RedisUtil.delall());
		assertFalse(RedisUtil.exists(key));
	}

	@Test
	void redisClusterUtilCalls() throws Exception {
		// Names three local nodes and leaves redis_time_out_setval empty.
		Files.writeString(settings.resolve("redis.properties"),
				"redis_ip=127.0.0.1:7001,127.0.0.1:7002,127.0.0.1:7003\nredis_time_out_setval=\n");
		// RedisClusterUtil is initialised inside this loader, where redis.properties resolves to
		// the file written above; the loader is closed at the end.
		try (URLClassLoader loader = ownSettings(settings.toUri().toURL())) {
			Class<?> cluster = loader.loadClass("bap.plugins.upload.utils.redis.RedisClusterUtil");
			call(cluster, "set", "cluster:a", "1");
			call(cluster, "set", "cluster:b", "2");
			assertEquals("2", call(cluster, "get", "cluster:b"));
			call(cluster, "sethash", "cluster:h", new HashMap<>(Map.of("f", "v")));
			assertEquals("v", call(cluster, "gethash", "cluster:h", "f"));
			assertEquals(true, call(cluster, "del", "cluster:a"));
			assertEquals(false, call(cluster, "exists", "cluster:a"));
			// The cluster helper answers Long from setIncr, while the RedisUtil test compares
			// against int 1 and 2.
			assertEquals(1L, call(cluster, "setIncr", "cluster:n", 0));
			assertEquals(2L, call(cluster, "setIncr", "cluster:n", 0));
			assertEquals(1L, call(cluster, "delhash", "cluster:h", "f"));
			assertEquals(true, call(cluster, "delall"));
			assertEquals(false, call(cluster, "exists", "cluster:b"));
			assertEquals(false, call(cluster, "exists", "cluster:n"));
		}
	}

	/** Loads the plug-in's and the platform's classes anew, with the given folder's redis.properties first. */
	static URLClassLoader ownSettings(URL folder) {
		// The folder where RedisUtil's compiled classes were loaded from.
		URL classes = RedisUtil.class.getProtectionDomain().getCodeSource().getLocation();
		return new URLClassLoader(new URL[] { folder, classes }, RedisTest.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Names under bap. are looked up only in the two URLs, child first, with no
				// fallback to the parent; all other names go to the parent as usual.
				if (!name.startsWith("bap.")) {
					return super.loadClass(name, resolve);
				}
				// Holding the per-name lock and checking findLoadedClass first stops a class from
				// being defined twice in this loader, which would throw LinkageError.
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					return loaded != null ? loaded : findClass(name);
				}
			}

			@Override
			public InputStream getResourceAsStream(String name) {
				try {
					// Resources in the two URLs win over the parent's, so the written
					// redis.properties hides the copy on the test class path.
					URL own = findResource(name);
					return own != null ? own.openStream() : super.getResourceAsStream(name);
				} catch (java.io.IOException e) {
					throw new java.io.UncheckedIOException(e);
				}
			}
		};
	}

	static Object call(Class<?> type, String name, Object... args) throws Exception {
		// The first public method with the right name and parameter count wins, with no type
		// check; primitive arguments arrive boxed and reflection unboxes them.
		for (Method m : type.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
