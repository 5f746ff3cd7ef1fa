-- 按主键删除一条数据及它的索引(put.lua 记录在索引记录哈希中的索引)
-- KEYS[1] 表(哈希)  KEYS[2] 主键  KEYS[3] 索引记录(哈希)
local tbl, pk, indexHashes = KEYS[1], KEYS[2], KEYS[3]
local field = tbl .. ':' .. pk

local old = redis.call('hget', indexHashes, field)
if old then
    for _, idx in ipairs(cjson.decode(old)) do
        local name, unique = string.gsub(idx, ':unique:', ':', 1)
        if unique == 1 then
            if redis.call('hget', tbl .. ':unique:', name) == pk then
                redis.call('hdel', tbl .. ':unique:', name)
            end
        else
            redis.call('srem', tbl .. ':index:' .. (string.gsub(idx, ':index:', ':', 1)), pk)
        end
    end
    redis.call('hdel', indexHashes, field)
end
redis.call('hdel', tbl, pk)
