/*
 * Spring configuration that scans the cn.ps1.aolai package and builds one sharded Redis connection
 * pool from the redis.host and redis.port settings read through UtilsService.
 */
package cn.ps1.aolai;

import java.util.Collections;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

import cn.ps1.aolai.service.UtilsService;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

@Configuration
@ComponentScan("cn.ps1.aolai")
public class AolaiConfig {

	@Bean
	public ShardedJedisPool jedisPool(UtilsService utilsSvc) {
		String host = utilsSvc.getConf("redis.host");
		// Integer.parseInt throws NumberFormatException when redis.port is missing or not a
		// number, so creating the pool bean fails.
		int port = Integer.parseInt(utilsSvc.getConf("redis.port"));
		return new ShardedJedisPool(new GenericObjectPoolConfig<ShardedJedis>(),
				Collections.singletonList(new JedisShardInfo(host, port)));
	}
}
