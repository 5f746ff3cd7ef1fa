-- 返回唯一索引值对应的数据；值不是主键时(StructRedisCache.setUnique 的空标记)返回该值
-- KEYS[1] 表(哈希)  KEYS[2] 唯一索引(哈希)  KEYS[3] 前缀:值
local pk = redis.call('hget', KEYS[2], KEYS[3])
if not pk then
    return false
end
return redis.call('hget', KEYS[1], pk) or pk
