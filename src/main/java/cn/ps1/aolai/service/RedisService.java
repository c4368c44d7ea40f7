/*
 * Wraps a sharded Redis pool with string, hash, delete, exists and expiry helpers, and builds
 * login-token checks and per-address request throttling on top of them. Each helper borrows a
 * connection from the pool, runs one command, logs and swallows any exception, and returns the
 * connection in finally, so failures surface as null or false rather than as exceptions. Token
 * state lives in hashes keyed "t."+userId with a two-hour lifetime that checkToken renews on each
 * match. Throttle state lives in hashes keyed "d."+ip holding a lock flag and a comma-separated
 * list of request times.
 */
package cn.ps1.aolai.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

@Service
public class RedisService {
	private static Logger LOG = LoggerFactory.getLogger(RedisService.class);
	private final static boolean oneUser = true;

	@Autowired
	private ShardedJedisPool jedisPool;

	
	/**
	 * Only a caller whose token, userId and certId match the stored hash can clear it; both the
	 * "t." token hash and the "u." user hash for that id are then deleted.
	 */
	public boolean clearToken(Map<String,String> params) {
		if (!checkToken(params)) return false;
		LOG.debug("-> clearToken..."+params.get("userId"));
		String key = params.get("userId");
		del("t."+key);
		del("u."+params.get("userId"));
		return true;
	}
	/**
	 * Stores the whole params map as the token hash, so its token and certId entries become what
	 * checkToken later compares against; the hash expires after 7200 seconds.
	 */
	public void setToken(Map<String,String> params) {
		String key = params.get("userId");
		hmset("t."+key, params, 7200);
	}
	/**
	 * All three cookie values must be present; on a match the expiry is reset to 7200 seconds, so
	 * an active session keeps sliding forward.
	 */
	public boolean checkToken(Map<String,String> cookie) {
		String token = cookie.get("token");
		String userid = cookie.get("userId");
		String certid = cookie.get("certId");
		if (token==null||userid==null||certid==null) return false;
		String rds = "t."+userid;
		Map<String,String> map = hmget(rds);
		if (map!=null && token.equals(map.get("token")) && certid.equals(map.get("certId"))) {
			expire(rds);
			return true;
		}
		return false;
	}

	public String set(String key, String val) {
		return set(key, val, 0);
	}
	/**
	 * A sec of zero or less stores the value with no expiry; a positive sec uses SETEX so value
	 * and lifetime are set in one command.
	 */
	public String set(String key, String val, int sec) {
		LOG.debug("-> set..."+key+"="+val);
		String result = null;
		ShardedJedis jedis = jedisPool.getResource();
		if (jedis == null) return result;
		try {
			if (sec>0) result = jedis.setex(key, sec, val);
			else result = jedis.set(key, val);
		} catch (Exception e) {
			LOG.error(e.getMessage());
		} finally {
			jedis.close();
		}
		return result;
	}
	
	public String hmset(String key, Map<String,String> map) {
		return hmset(key, map, 0);
	}
	/**
	 * The expiry is applied by expire, which borrows its own pooled connection, only after the
	 * hash write succeeds; if the write throws, no expiry is set.
	 */
	public String hmset(String key, Map<String,String> map, int sec) {
		LOG.debug("-> hmset..."+key+"="+map.keySet());
		String result = null;
		ShardedJedis jedis = jedisPool.getResource();
		if (jedis == null) return result;
		try {
			result = jedis.hmset(key, map);
			if (sec>0) expire(key,sec);
		} catch (Exception e) {
			LOG.error("->hmset..."+e.getMessage());
		} finally {
			jedis.close();
		}
		return result;
	}

	public Map<String,String> hmget(String key) {
		LOG.debug("-> hmget..."+key);
		Map<String,String> result = null;
		ShardedJedis jedis = jedisPool.getResource();
		if (jedis == null) return result;
		try {
			result = jedis.hgetAll(key);
			// An empty hash is turned into null so callers such as checkToken and isBlocked can
			// test absence with one null check.
			if (result!=null && result.isEmpty()) {
				result = null;
			}
		} catch (Exception e) {
			LOG.error(e.getMessage());
		} finally {
			jedis.close();
		}
		return result;

	}
	
	public String hget(String key, String field) {
		LOG.debug("-> hget..."+key);
		String result = null;
		ShardedJedis jedis = jedisPool.getResource();
		if (jedis == null) return result;
		try {
			result = jedis.hget(key, field);
		} catch (Exception e) {
			LOG.error(e.getMessage());
		} finally {
			jedis.close();
		}
		return result;

	}
	
	public boolean hset(String key, String field, String val) {
		return hset(key, field, val, 0);
	}
	/**
	 * Returns true whenever the command ran without an exception, whether the field was new or
	 * replaced.
	 */
	public boolean hset(String key, String field, String val, int sec) {
		LOG.debug("-> hset..."+key);
		boolean result = false;
		ShardedJedis jedis = jedisPool.getResource();
		if (jedis == null) return result;
		try {
			jedis.hset(key, field,val);
			if (sec>0) expire(key,sec);
		} catch (Exception e) {
			LOG.error(e.getMessage());
			return result;
		} finally {
			jedis.close();
		}
		return true;
	
	}

	public String get(String key) {
		LOG.debug("-> get..."+key);
		String result = null;
		ShardedJedis jedis = jedisPool.getResource();
		if (jedis == null) return null;
		try {
			result = jedis.get(key);
		} catch (Exception e) {
			LOG.error(e.getMessage());
		} finally {
			jedis.close();
		}
		return result;
	}
	
	public boolean del(String key) {
		boolean result = false;
		ShardedJedis jedis = jedisPool.getResource();
		if (jedis == null) return result;
		try {
			// Counts as success even when the key did not exist.
			jedis.del(key);
			result = true;
		} catch (Exception e) {
			LOG.error(e.getMessage());
			return result;
		} finally {
			jedis.close();
		}
		return result;
	}

	public boolean exists(String key) {
		Boolean result = false;
		ShardedJedis jedis = jedisPool.getResource();
		if (jedis == null) return result;
		try {
			result = jedis.exists(key);
		} catch (Exception e) {
			LOG.error(e.getMessage());
		} finally {
			jedis.close();
		}
		return result;
	}

	public Long expire(String key) {
		return expire(key, 7200);
	}
	private Long expire(String key, int sec) {
		Long result = null;
		ShardedJedis jedis = jedisPool.getResource();
		// A sec of zero skips the command and returns null; otherwise the result is the EXPIRE
		// reply.
		if (sec==0||jedis==null) return result;
		try {
			result = jedis.expire(key,sec);
		} catch (Exception e) {
			LOG.error(e.getMessage());
			e.printStackTrace();
		} finally {
			jedis.close();
		}
		return result;
	}

	/**
	 * The first half of num holds the time windows, the second half the
	 * request counts that lock the address within them.
	 */
	public boolean isBlocked(String ip, int[] num) {
		// Throttle state is read and rewritten on every call, so each call both checks and records
		// one request.
		String rds_ip = "d." + ip;
		Map<String,String> addr = hmget(rds_ip);
		String time = String.valueOf((new Date()).getTime());
		int i,n,loop = num.length/2;
		if (addr==null) {
			addr = new HashMap<String,String>();
			addr.put("locked", "0");
		}else{
			// A locked address stays blocked until its hash expires, num[loop-1] seconds after the
			// write that locked it.
			if ("1".equals(addr.get("locked"))) return true;
			String[] arr = addr.get("time").split(",");
			int len = arr.length;
			// Each stored time, oldest first, is tested against the shortest window that contains
			// it, and len-i counts the stored requests at or after it. With the defaults
			// {60,1800,10,50}, a time 30 s old with 10 or more entries from it onward locks the
			// address; a time 600 s old needs 50 instead.
			for(i = 0; i<len; i++) {
				long diff = (new Date()).getTime() - Long.parseLong(arr[i]);
				for(n = 0; n<loop; n++) {
					if (diff < num[n]*1000L) {
						if ((len-i)>=num[n+loop]) {
							addr.put("locked", "1");
							hmset(rds_ip, addr, num[loop-1]);
							return true;
						}else {
							break;
						}
					}
				}
			}
			// Keeps only times younger than the longest window and prepends them, so the list
			// stays oldest first with the current time last.
			for(i = len-1; i>=0 && (new Date()).getTime()-Long.parseLong(arr[i]) < num[loop-1]*1000L; i--) {
				time = arr[i]+","+time;
			}
		}
		addr.put("time", time);
		// The hash lifetime equals the longest window, so an idle address's history disappears
		// once it could no longer count.
		hmset(rds_ip, addr, num[loop-1]);
		return false;
	}
	public boolean isBlocked(String ip) {
		// Windows of 60 and 1800 seconds, with limits of 10 and 50 requests within them.
		int[] num = {60,1800,10,50};
		return isBlocked(ip, num);
	}
}
