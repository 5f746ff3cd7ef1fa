-- 返回索引中每个主键的数据；不是主键的成员(StructRedisCache.setIndex/setAll 的空标记)跳过
-- KEYS[1] 表(哈希)  KEYS[2] 索引(集合)
local datas = {}
for _, pk in ipairs(redis.call('smembers', KEYS[2])) do
    local data = redis.call('hget', KEYS[1], pk)
    if data then
        datas[#datas + 1] = data
    end
end
return datas
