/*
 * JUnit tests run against a live Redis through the AolaiConfig context. They cover RedisService
 * login tokens, plain and hash caching, and address blocking. The raw pool is injected so that a
 * test can read a key's TTL directly.
 */
package cn.ps1.aolai.service;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

import cn.ps1.aolai.AolaiConfig;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

@RunWith(SpringRunner.class)
@ContextConfiguration(classes = AolaiConfig.class)
public class RedisServiceTest {
	@Autowired
	private RedisService redisSvc;
	@Autowired
	private ShardedJedisPool jedisPool;

	/**
	 * Builds a login map for user tester in which only the token changes between calls.
	 */
	private Map<String,String> token(String token) {
		Map<String,String> map = new HashMap<String,String>();
		map.put("userId", "tester");
		map.put("token", token);
		map.put("certId", "cert1");
		return map;
	}

	@Test
	public void loginToken() {
		redisSvc.setToken(token("tok1"));
		redisSvc.set("u.tester", "user");
		assertTrue(redisSvc.checkToken(token("tok1")));
		assertFalse(redisSvc.checkToken(token("tok2")));
		// A mismatched token must leave the stored t.tester entry in place.
		assertFalse(redisSvc.clearToken(token("tok2")));
		assertTrue(redisSvc.exists("t.tester"));
		// Clearing with the matching token removes both the t. token key and the u. user key.
		assertTrue(redisSvc.clearToken(token("tok1")));
		assertFalse(redisSvc.exists("t.tester"));
		assertFalse(redisSvc.exists("u.tester"));
	}

	@Test
	public void keyValueCache() {
		redisSvc.set("test.kv", "v1", 60);
		assertEquals("v1", redisSvc.get("test.kv"));
		assertTrue(redisSvc.exists("test.kv"));
		redisSvc.del("test.kv");
		assertNull(redisSvc.get("test.kv"));
		assertFalse(redisSvc.exists("test.kv"));
	}

	@Test
	public void hashCache() {
		redisSvc.del("test.hash");
		Map<String,String> map = new HashMap<String,String>();
		map.put("a", "1");
		redisSvc.hmset("test.hash", map, 60);
		assertEquals("1", redisSvc.hget("test.hash", "a"));
		redisSvc.hset("test.hash", "b", "2");
		map.put("b", "2");
		assertEquals(map, redisSvc.hmget("test.hash"));
		// A hash key that does not exist gives null, not an empty map.
		assertNull(redisSvc.hmget("test.missing"));
	}

	/**
	 * Builds five identical comma-separated millisecond timestamps, each age seconds in the past;
	 * with age 300, all five attempts fall five minutes ago.
	 */
	private String fiveTimes(long age) {
		String time = String.valueOf(System.currentTimeMillis() - age*1000);
		return String.join(",", time, time, time, time, time);
	}

	@Test
	public void isBlocked() {
		// With these values, the fourth call from one address is blocked, and the lock key's TTL
		// starts near 1800 seconds, as the asserts below check.
		int[] num = {60, 1800, 3, 5};
		redisSvc.del("d.10.0.0.9");
		assertFalse(redisSvc.isBlocked("10.0.0.9", num));
		assertFalse(redisSvc.isBlocked("10.0.0.9", num));
		assertFalse(redisSvc.isBlocked("10.0.0.9", num));
		assertTrue(redisSvc.isBlocked("10.0.0.9", num));
		assertTrue(redisSvc.isBlocked("10.0.0.9", num));
		try (ShardedJedis jedis = jedisPool.getResource()) {
			assertTrue(jedis.ttl("d.10.0.0.9") > 1790);
		}

		Map<String,String> addr = new HashMap<String,String>();
		addr.put("locked", "0");
		addr.put("time", fiveTimes(300));
		redisSvc.del("d.10.0.0.8");
		redisSvc.hmset("d.10.0.0.8", addr);
		// Five attempts that are 300 seconds old still count, so the address is blocked.
		assertTrue(redisSvc.isBlocked("10.0.0.8", num));

		addr.put("time", fiveTimes(2000));
		redisSvc.del("d.10.0.0.7");
		redisSvc.hmset("d.10.0.0.7", addr);
		// Attempts that are 2000 seconds old are not counted, and the time list is reset to a
		// single entry.
		assertFalse(redisSvc.isBlocked("10.0.0.7", num));
		assertEquals(1, redisSvc.hget("d.10.0.0.7", "time").split(",").length);
	}
}
