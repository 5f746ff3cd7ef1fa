package org.selnorel.core.plugin.datasource;

import cn.hutool.core.map.MapUtil;
import cn.hutool.db.ds.DSFactory;
import cn.hutool.setting.Setting;

import java.util.Map;

import javax.sql.DataSource;

import org.selnorel.core.lang.AbstractPlugin;
import org.selnorel.core.server.ServerConfig;

public class DataSourcePlugin extends AbstractPlugin {
    private DSFactory dsFactory = null;

    @Override
    public boolean start() {
        Map dataSource = ServerConfig.me().deepGet("plugins.dataSource");

        // The nested druid map is taken out so the loop below only copies flat entries; if it is
        // missing, the pool keeps its own defaults.
        Map druid = MapUtil.emptyIfNull((Map) dataSource.remove("druid"));
        Setting setting = new Setting();
        dataSource.forEach((k, v) -> {
            setting.put(k.toString(), v.toString());
        });
        // Druid entries are written last, so they override any top-level key with the same name.
        druid.forEach((k, v) -> {
            setting.put(k.toString(), v.toString());
        });
        dsFactory = DSFactory.create(setting);
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    public DataSource getDataSource() {
        return dsFactory.getDataSource();
    }
}
