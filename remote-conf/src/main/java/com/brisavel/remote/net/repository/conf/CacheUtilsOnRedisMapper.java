/*
 * Reads, writes and deletes MyBatis-Plus rows through a Redis cache keyed by a formatted string.
 * Every read checks Redis first. On a miss it falls back to a supplier or a mapper query and
 * caches the result, storing the Empty marker when nothing was found, so later reads return null
 * without querying again. The write path reuses the read to choose between insert and update, then
 * overwrites the cache entry; the delete paths remove rows and evict the key. A null RedisTemplate
 * turns every method into a plain database call.
 */
package com.brisavel.remote.net.repository.conf;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.io.Serializable;
import java.time.Duration;
import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

public final class CacheUtilsOnRedisMapper {
    private static final Logger log = LoggerFactory.getLogger(CacheUtilsOnRedisMapper.class);
    /**
     * One shared marker instance; reads detect it by type, so any deserialized Empty also counts
     * as cached absence.
     */
    private static final Empty EMPTY = new Empty();

    /**
     * The supplier runs only on a cache miss, and its result, null included, is cached for
     * duration.
     */
    public static <T> T cacheByKeyOrDataBase(
            String key,
            String prefix,
            RedisTemplate<String,Object> redisTemplate,
            Supplier<T> supplier,
            Duration duration
    ){
        // prefix is a format pattern that takes the key, e.g. prefix "conf:%s" and key "a1" give
        // "conf:a1"; every method formats the same way, so they all address one entry.
        String targetKey = String.format(prefix, key);
        if (Objects.nonNull(redisTemplate)) {
            Object o = redisTemplate.opsForValue().get(targetKey);
            if (Objects.nonNull(o)) {
                if (o instanceof Empty)
                    return null;
                return (T) o;
            }
        }
        T t = supplier.get();

        if (Objects.nonNull(redisTemplate)) {
            if (Objects.isNull(t))
                redisTemplate.opsForValue().set(targetKey, EMPTY, duration);
            else {
                redisTemplate.opsForValue().set(targetKey, t, duration);

            }
        }

        return t;
    }

    /**
     * Same read-through, but a miss selects the row whose column, given by colNameSupplier, equals
     * key.
     */
    public static <T> T cacheByKeyOrDataBase(
            String key,
            String prefix,
            RedisTemplate<String,Object> redisTemplate,
            BaseMapper<T> baseMapper,
            SFunction<T, String> colNameSupplier,
            Duration duration
    ){
        String targetKey = String.format(prefix, key);
        if (Objects.nonNull(redisTemplate)) {
            Object o = redisTemplate.opsForValue().get(targetKey);
            if (Objects.nonNull(o)) {
                if (o instanceof Empty)
                    return null;
                return (T) o;
            }
        }
        LambdaQueryWrapper<T> wrapper = new LambdaQueryWrapper<T>().eq(colNameSupplier, key);
        T t = baseMapper.selectOne(wrapper);

        if (Objects.nonNull(redisTemplate)) {
            if (Objects.isNull(t))
                redisTemplate.opsForValue().set(targetKey, EMPTY, duration);
            else {
                redisTemplate.opsForValue().set(targetKey, t, duration);
            }
        }

        return t;
    }

    /**
     * On a miss the query ANDs one equality per complete column/value pair; key only names the
     * cache entry and is not part of the query.
     */
    @SafeVarargs
    public static <T,C> T cacheByKeyOrDataBase(
            String key,
            String prefix,
            RedisTemplate<String,Object> redisTemplate,
            BaseMapper<T> baseMapper,
            Duration duration,
            ColAndValueSupplier<T,C> ... suppliers
    ){
        String targetKey = String.format(prefix, key);
        if (Objects.nonNull(redisTemplate)) {
            Object o = redisTemplate.opsForValue().get(targetKey);
            if (Objects.nonNull(o)) {
                if (o instanceof Empty)
                    return null;
                return (T) o;
            }
        }
        LambdaQueryWrapper<T> wrapper = new LambdaQueryWrapper<>();
        for (ColAndValueSupplier<T, C> supplier : suppliers) {
            // Entries with a null column or value add no condition; if every entry is skipped, the
            // wrapper has no condition at all and nothing is looked up.
            if (Objects.isNull(supplier.getCol()) || Objects.isNull(supplier.getValue()))
                continue;
            wrapper.eq(supplier.getCol(), supplier.getValue());
        }

        // With no condition the lookup yields null, which is still cached as Empty under the key.
        T t = wrapper.isEmptyOfWhere() ? null : baseMapper.selectOne(wrapper);

        if (Objects.nonNull(redisTemplate)) {
            if (Objects.isNull(t))
                redisTemplate.opsForValue().set(targetKey, EMPTY, duration);
            else {
                redisTemplate.opsForValue().set(targetKey, t, duration);
            }
        }

        return t;
    }


    /**
     * Upserts data matched by key: a null result from the cached read leads to an insert,
     * otherwise to an update filtered on the key column.
     */
    public static <T> T modifyByKeyOrDataBase(
            T data,
            String key,
            String prefix,
            RedisTemplate<String,Object> redisTemplate,
            BaseMapper<T> baseMapper,
            SFunction<T, String> colNameSupplier,
            Duration duration
    ){

        // This read may itself store Empty on a miss; the set after the write replaces it.
        T existData = cacheByKeyOrDataBase(key, prefix, redisTemplate, baseMapper, colNameSupplier, duration);

        if (Objects.isNull(existData)) {
            int result = baseMapper.insert(data);
            log.info("Insert Data: {} result: {}", data, result);
        } else {
            // Called with the new and the existing row before the update, so data is what gets
            // written and cached.
            RemoteNetBeanUtils.merge(data, existData);
            LambdaQueryWrapper<T> wrapper = new LambdaQueryWrapper<T>().eq(colNameSupplier, key);
            int result = baseMapper.update(data, wrapper);
            log.info("Update Data: {}, Condition: {}, Result: {}", data, wrapper, result);
        }

        // Data is cached under the same formatted key, so the next read returns it without a
        // query.
        if (Objects.nonNull(redisTemplate))
            redisTemplate.opsForValue().set(String.format(prefix, key), data, duration);

        return data;
    }

    /**
     * Deletes rows whose key column equals key and evicts the cache entry even when no row
     * matched; returns true only if at least one row was deleted.
     */
    public static <T> boolean deleteByKey(
            String key,
            String prefix,
            RedisTemplate<String,Object> redisTemplate,
            BaseMapper<T> baseMapper,
            SFunction<T, String> colNameSupplier
    ){
        LambdaQueryWrapper<T> wrapper = new LambdaQueryWrapper<T>().eq(colNameSupplier, key);
        int delete = baseMapper.delete(wrapper);
        if (Objects.nonNull(redisTemplate))
            redisTemplate.delete(String.format(prefix, key));
        return delete > 0;
    }

    @SafeVarargs
    public static <T,C> boolean deleteByKey(
            String key,
            String prefix,
            RedisTemplate<String,Object> redisTemplate,
            BaseMapper<T> baseMapper,
            ColAndValueSupplier<T,C> ... suppliers
    ){
        LambdaQueryWrapper<T> wrapper = new LambdaQueryWrapper<>();
        for (ColAndValueSupplier<T, C> supplier : suppliers) {
            if (Objects.isNull(supplier.getCol()) || Objects.isNull(supplier.getValue()))
                continue;
            wrapper.eq(supplier.getCol(), supplier.getValue());
        }
        // Without any condition nothing is deleted, rather than every row of the table.
        int delete = wrapper.isEmptyOfWhere() ? 0 : baseMapper.delete(wrapper);
        if (Objects.nonNull(redisTemplate))
            redisTemplate.delete(String.format(prefix, key));
        return delete > 0;
    }

    /**
     * Marker cached in place of a missing row, so absent data is not looked up again.
     */
    static class Empty implements Serializable {
        private static final long serialVersionUID = 6167252799466370257L;
    }
}
