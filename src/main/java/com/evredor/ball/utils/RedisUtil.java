/*
 * Wraps the injected RedisTemplate in small calls for plain values, counters, lists and sorted
 * sets. The only state is the template, so any thread the template serves may call these methods.
 * Most methods turn the template's null replies into a neutral value (0, -2 or an empty list) so
 * callers need no null checks. The setters always return true, because a failed write reaches the
 * caller as the template's exception, not as a false result.
 */
package com.evredor.ball.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.DefaultTypedTuple;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis access through the redisTemplate bean (String keys, JSON values). Times are in seconds.
 */
@Component
public class RedisUtil {

    /**
     * Field injection means the bean must come from Spring; a RedisUtil created with new has a
     * null template, and every method throws NullPointerException.
     */
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    public Object get(String key) {
        // A null key reads as absent without a Redis round trip.
        return key == null ? null : redisTemplate.opsForValue().get(key);
    }

    public boolean set(String key, Object value) {
        redisTemplate.opsForValue().set(key, value);
        return true;
    }

    /**
     * Stores the value for time seconds; a time of 0 or less stores it without expiry.
     */
    public boolean set(String key, Object value, long time) {
        // The non-positive case goes to a plain set, and SET without an expiry also clears any TTL
        // the key had before.
        if (time > 0) {
            redisTemplate.opsForValue().set(key, value, time, TimeUnit.SECONDS);
        } else {
            redisTemplate.opsForValue().set(key, value);
        }
        return true;
    }

    /**
     * Sets the key to expire in time seconds; a time of 0 or less leaves it unchanged.
     */
    public boolean expire(String key, long time) {
        if (time <= 0) {
            return false;
        }
        // Boolean.TRUE.equals maps both false (key missing) and a null reply to false.
        return Boolean.TRUE.equals(redisTemplate.expire(key, time, TimeUnit.SECONDS));
    }

    /**
     * Seconds left, as Redis TTL gives them: -1 when the key has no expiry, -2 when it does not
     * exist.
     */
    public long getExpire(String key) {
        Long expire = redisTemplate.getExpire(key, TimeUnit.SECONDS);
        // A null reply, which the template gives inside a pipeline or transaction, is reported as
        // -2, as if the key were missing.
        return expire == null ? -2 : expire;
    }

    /**
     * Adds delta to the integer stored at key (a missing key counts as 0) and returns the new
     * value.
     */
    public long incr(String key, long delta) {
        Long value = redisTemplate.opsForValue().increment(key, delta);
        return value == null ? 0 : value;
    }

    public boolean del(String key) {
        return Boolean.TRUE.equals(redisTemplate.delete(key));
    }

    public long delMult(Collection<String> keys) {
        Long deleted = redisTemplate.delete(keys);
        return deleted == null ? 0 : deleted;
    }

    /**
     * Deletes every key matching the glob pattern, such as "pcbt:*".
     */
    public long delKeys(String pattern) {
        Set<String> keys = redisTemplate.keys(pattern);
        // With no match it returns 0 without a second call to Redis.
        if (keys == null || keys.isEmpty()) {
            return 0;
        }
        return delMult(keys);
    }

    /**
     * The keys matching the glob pattern.
     */
    public List<String> keys(String pattern) {
        Set<String> keys = redisTemplate.keys(pattern);
        return keys == null ? new ArrayList<>() : new ArrayList<>(keys);
    }

    /**
     * The list elements from start to end, both inclusive; negative indices count from the tail,
     * so 0 to -1 is the whole list.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> lGet(String key, long start, long end) {
        // The cast is unchecked: elements are whatever the value serializer rebuilt, so a wrong T
        // fails only when the caller reads an element.
        return (List<T>) redisTemplate.opsForList().range(key, start, end);
    }

    /**
     * Replaces the list at key with the given elements, in order.
     */
    public boolean listSet(String key, List<?> values) {
        // Deleting first makes this a replacement, not an append, and a null or empty list leaves
        // the key absent; the delete and the push are two separate calls.
        redisTemplate.delete(key);
        if (values != null && !values.isEmpty()) {
            redisTemplate.opsForList().rightPushAll(key, new ArrayList<Object>(values));
        }
        return true;
    }

    /**
     * Appends the value at the tail of the list.
     */
    public boolean rightSet(String key, Object value) {
        redisTemplate.opsForList().rightPush(key, value);
        return true;
    }

    /**
     * Removes and returns the head of the list, or null when it is empty.
     */
    public Object lpop(String key) {
        return redisTemplate.opsForList().leftPop(key);
    }

    /**
     * Keeps only the elements from start to end, both inclusive, negative indices counting from
     * the tail.
     */
    public boolean ltrim(String key, long start, long end) {
        redisTemplate.opsForList().trim(key, start, end);
        return true;
    }

    /**
     * Adds score to the member's score (a new member starts from 0): a draw adds its prize to the
     * player's bingo rank, and the callers that set a score remove the member first.
     */
    public boolean zsetAdd(String key, Object value, double score) {
        // incrementScore sums across calls: adding 10 and then 5 for one member leaves a score of
        // 15.
        return redisTemplate.opsForZSet().incrementScore(key, value, score) != null;
    }

    public long zsetRemove(String key, Object value) {
        Long removed = redisTemplate.opsForZSet().remove(key, value);
        return removed == null ? 0 : removed;
    }

    /**
     * The count members with the highest scores, highest first, with their scores.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Set<DefaultTypedTuple> zsetTop(String key, int count) {
        // The range end is inclusive, so a count of 10 reads ranks 0 to 9; a count of 0 gives an
        // end of -1, which Redis reads as the last rank, and so returns the whole set.
        return (Set) redisTemplate.opsForZSet().reverseRangeWithScores(key, 0, count - 1);
    }
}
