-- 保存一条数据并更新它的索引
-- KEYS[1] 表(哈希)  KEYS[2] 主键  KEYS[3] 索引记录(哈希)  KEYS[4] 数据
-- ARGV 索引：前缀:index:值 为非唯一索引(集合 表:index:前缀:值)，前缀:unique:值 为唯一索引(哈希 表:unique: 的字段 前缀:值)
-- ARGV[1] 为全表索引 all:index:
local tbl, pk, indexHashes = KEYS[1], KEYS[2], KEYS[3]
local field = tbl .. ':' .. pk

local function index(idx, add)
    local name, unique = string.gsub(idx, ':unique:', ':', 1)
    if unique == 1 then
        if add then
            redis.call('hset', tbl .. ':unique:', name, pk)
        elseif redis.call('hget', tbl .. ':unique:', name) == pk then
            redis.call('hdel', tbl .. ':unique:', name)
        end
    else
        local key = tbl .. ':index:' .. (string.gsub(idx, ':index:', ':', 1))
        if add then
            redis.call('sadd', key, pk)
        else
            redis.call('srem', key, pk)
        end
    end
end

-- 先移除旧索引
local old = redis.call('hget', indexHashes, field)
if old then
    for _, idx in ipairs(cjson.decode(old)) do
        index(idx, false)
    end
end
redis.call('hset', tbl, pk, KEYS[4])
for _, idx in ipairs(ARGV) do
    index(idx, true)
end
redis.call('hset', indexHashes, field, cjson.encode(ARGV))
