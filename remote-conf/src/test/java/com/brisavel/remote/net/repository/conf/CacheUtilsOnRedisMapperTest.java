/*
 * Integration tests of CacheUtilsOnRedisMapper against a local MariaDB database and a local Redis
 * server. One Spring context is started before all tests and torn down after them. Its
 * RedisTemplate, MyBatis-Plus mapper and JdbcTemplate are shared through static fields, so every
 * test depends on start() having run. Before each test the table is emptied and every key under
 * the test prefix is deleted, so cached entries never carry over between tests. The tests cover
 * read-through caching with cached misses, insert-or-merge updates, deletes, and the default
 * RemoteLocalEnvironment bean.
 */
package com.brisavel.remote.net.repository.conf;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brisavel.remote.net.repository.service.RemoteLocalEnvironment;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.ibatis.annotations.Mapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.jdbc.core.JdbcTemplate;

import java.io.Serializable;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CacheUtilsOnRedisMapperTest {
    /**
     * Formatting with a key gives, for example, "remote:test:user:1", which is the literal key the
     * assertions read and matches the pattern that clean() deletes.
     */
    static final String PREFIX = "remote:test:user:%s";
    /**
     * Passed as the expiry to each cache call.
     */
    static final Duration TTL = Duration.ofMinutes(1);
    static ConfigurableApplicationContext context;
    static RedisTemplate<String, Object> redis;
    static CacheUserMapper mapper;
    static JdbcTemplate jdbc;

    /**
     * Stored as a Redis value through a template that sets no value serializer, so the default JDK
     * serialization applies and Serializable is required; Lombok's equals lets whole rows be
     * compared.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @TableName("remote_cache_user")
    public static class CacheUser implements Serializable {
        /**
         * INPUT means the caller supplies the id; none is generated on insert.
         */
        @TableId(type = IdType.INPUT)
        private String id;
        private String name;
        private Integer age;
    }

    @Mapper
    public interface CacheUserMapper extends BaseMapper<CacheUser> {
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Application {
        /**
         * A String/Object template whose keys are plain strings, so key patterns and literal key
         * lookups in the tests match what is stored.
         */
        @Bean
        RedisTemplate<String, Object> stringObjectRedisTemplate(RedisConnectionFactory factory) {
            RedisTemplate<String, Object> template = new RedisTemplate<>();
            template.setConnectionFactory(factory);
            template.setKeySerializer(new StringRedisSerializer());
            return template;
        }
    }

    /**
     * Not annotated as configuration, so its bean exists only in a context that is started with
     * this class as a source.
     */
    static class OwnEnvironment {
        @Bean
        RemoteLocalEnvironment ownEnvironment() {
            return new RemoteNetLastBean().localEnvironment();
        }
    }

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void start() {
        context = run(Application.class);
        // Fetched by name, so none of the auto-configured templates can be picked instead.
        redis = context.getBean("stringObjectRedisTemplate", RedisTemplate.class);
        mapper = context.getBean(CacheUserMapper.class);
        jdbc = context.getBean(JdbcTemplate.class);
        // Columns mirror CacheUser's three fields; IF NOT EXISTS lets repeated runs reuse the
        // table.
        jdbc.execute("CREATE TABLE IF NOT EXISTS remote_cache_user (id VARCHAR(64) PRIMARY KEY, name VARCHAR(64), age INT)");
    }

    /**
     * Non-web context with datasource and Redis settings; used both for the shared context and for
     * the extra context in the environment test.
     */
    static ConfigurableApplicationContext run(Class<?>... sources) {
        return new SpringApplicationBuilder(sources).web(WebApplicationType.NONE).properties(
                "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/test", "spring.datasource.username=root",
                "spring.redis.host=127.0.0.1", "spring.redis.port=6379").run();
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @BeforeEach
    void clean() {
        jdbc.update("DELETE FROM remote_cache_user");
        // Keys are removed together with the rows so that no stale cached value answers in the
        // next test.
        redis.delete(redis.keys("remote:test:user:*"));
    }

    @Test
    void defaultEnvironmentUnlessTheApplicationHasOne() {
        // With no application bean, the context still supplies one reporting DEVE and X86.
        RemoteLocalEnvironment environment = context.getBean(RemoteLocalEnvironment.class);
        assertEquals(RemoteLocalEnvironment.RemoteLocalEnv.DEVE, environment.doLocalEnv());
        assertEquals(RemoteLocalEnvironment.Arch.X86, environment.arch());
        // A second context that has its own bean: lookup by type yields exactly that bean.
        // Try-with-resources closes the context.
        try (ConfigurableApplicationContext own = run(Application.class, OwnEnvironment.class)) {
            assertSame(own.getBean("ownEnvironment"), own.getBean(RemoteLocalEnvironment.class));
        }
    }

    @Test
    void readsThroughRedisAndCachesMisses() {
        mapper.insert(new CacheUser("1", "one", 10));
        AtomicInteger calls = new AtomicInteger();
        assertEquals("one", CacheUtilsOnRedisMapper.cacheByKeyOrDataBase("1", PREFIX, redis, mapper, CacheUser::getId, TTL).getName());
        // Changing the row behind the cache's back; the next call still returns "one", which
        // proves it was answered from Redis.
        jdbc.update("UPDATE remote_cache_user SET name = ? WHERE id = ?", "changed", "1");
        assertEquals("one", CacheUtilsOnRedisMapper.cacheByKeyOrDataBase("1", PREFIX, redis, mapper, CacheUser::getId, TTL).getName());
        assertEquals("one", ((CacheUser) redis.opsForValue().get("remote:test:user:1")).getName());

        // A supplier returning null gives null to the caller, and an Empty marker is stored under
        // the key.
        assertNull(CacheUtilsOnRedisMapper.cacheByKeyOrDataBase("2", PREFIX, redis, () -> { calls.incrementAndGet(); return null; }, TTL));
        assertInstanceOf(CacheUtilsOnRedisMapper.Empty.class, redis.opsForValue().get("remote:test:user:2"));
        // This supplier would return a value, yet the result is null and calls stays 1, because
        // the cached Empty answers without calling the supplier.
        assertNull(CacheUtilsOnRedisMapper.cacheByKeyOrDataBase("2", PREFIX, redis, () -> { calls.incrementAndGet(); return new CacheUser(); }, TTL));
        assertEquals(1, calls.get());

        // Selects by the name column; row 1 was renamed to "changed" above, so it yields id "1".
        ColAndValueSupplier<CacheUser, Object> byName = new ColAndValueSupplier<>(CacheUser::getName, "changed");
        assertEquals("1", CacheUtilsOnRedisMapper.cacheByKeyOrDataBase("by-name", PREFIX, redis, mapper, TTL, byName).getId());
        // With no Redis template the lookup goes straight to the database and sees the new name.
        assertEquals("changed", CacheUtilsOnRedisMapper.cacheByKeyOrDataBase("1", PREFIX, null, mapper, CacheUser::getId, TTL).getName());
    }

    @Test
    void modifyInsertsOrMergesAndUpdates() {
        // Row 3 does not exist yet, so modify inserts it.
        CacheUtilsOnRedisMapper.modifyByKeyOrDataBase(new CacheUser("3", "three", 30), "3", PREFIX, redis, mapper, CacheUser::getId, TTL);
        assertEquals("three", mapper.selectById("3").getName());

        // Null name and age 31: the stored name "three" fills the gap and age 31 wins; the
        // database row and the Redis entry both end up equal to the merged result.
        CacheUser merged = CacheUtilsOnRedisMapper.modifyByKeyOrDataBase(new CacheUser("3", null, 31), "3", PREFIX, redis, mapper, CacheUser::getId, TTL);
        assertEquals(new CacheUser("3", "three", 31), merged);
        assertEquals(merged, mapper.selectById("3"));
        assertEquals(merged, redis.opsForValue().get("remote:test:user:3"));
    }

    @Test
    void deleteRemovesTheRowAndEvictsTheKey() {
        mapper.insert(new CacheUser("4", "four", 40));
        mapper.insert(new CacheUser("5", "five", 50));
        // Caches row 4 first, so the delete must also evict a live key.
        CacheUtilsOnRedisMapper.cacheByKeyOrDataBase("4", PREFIX, redis, mapper, CacheUser::getId, TTL);
        assertTrue(CacheUtilsOnRedisMapper.deleteByKey("4", PREFIX, redis, mapper, CacheUser::getId));
        assertFalse(redis.hasKey("remote:test:user:4"));
        assertNull(mapper.selectById("4"));
        // Deleting again finds nothing and returns false.
        assertFalse(CacheUtilsOnRedisMapper.deleteByKey("4", PREFIX, redis, mapper, CacheUser::getId));
        // A null column value deletes nothing and row 5 survives; the real name "five" then
        // deletes it.
        assertFalse(CacheUtilsOnRedisMapper.deleteByKey("5", PREFIX, redis, mapper, new ColAndValueSupplier<>(CacheUser::getName, null)));
        assertEquals("five", mapper.selectById("5").getName());
        assertTrue(CacheUtilsOnRedisMapper.deleteByKey("5", PREFIX, redis, mapper, new ColAndValueSupplier<>(CacheUser::getName, "five")));
        assertNull(mapper.selectById("5"));
    }
}
