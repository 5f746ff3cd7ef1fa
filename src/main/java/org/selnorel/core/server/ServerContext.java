/*
 * Process-wide singleton holding server state: an attribute store, the JSON, buffer, ID, session
 * and protocol factories, and the current status. The attribute-backed accessors read keys such as
 * serverId, rootPackage, debug and serverName from the store. serverId and rootPackage demand a
 * non-blank value, while the others fall back to a default or a computed value. The factories
 * start null and status starts at STOP until the setters change them.
 */
package org.selnorel.core.server;

import cn.hutool.core.net.NetUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;

import java.util.Objects;

import org.selnorel.core.cache.SimpleCache;
import org.selnorel.core.cache.SimpleLocalCache;
import org.selnorel.core.context.bytebuf.IByteBuffFactory;
import org.selnorel.core.context.id.IDFactory;
import org.selnorel.core.context.json.IJsonFactory;
import org.selnorel.core.context.session.SessionFactory;
import org.selnorel.core.plugin.netty.ProtocolBufferProvider;

/**
 * 服务上下文
 */
public final class ServerContext {

    private static ServerContext ME = new ServerContext();

    private ServerContext() {
    }

    public static ServerContext me() {
        return ME;
    }

    /**
     * 公网IP
     */
    public String remoteIP() {
        // The lambda fetches the public address with an HTTP GET to the icanhazip service and
        // trims surrounding whitespace from its plain-text reply.
        return attribute.getOrFunction("remoteIp", k -> HttpUtil.get("http://icanhazip.com/").trim()).toString();
    }

    /**
     * 内网IP
     */
    public String localIP() {
        // The lambda supplies hutool's NetUtil lookup of the local host address for the localIp
        // key.
        return attribute.getOrFunction("localIp", k -> NetUtil.getLocalhostStr()).toString();
    }

    /**
     * 是否开启调试
     */
    public boolean isDebug() {
        // Debug defaults to true when the key is absent. A stored value is parsed with
        // Boolean.valueOf, so only "true" in any letter case gives true; for example, "yes" gives
        // false.
        return Boolean.valueOf(attribute.getOrDefault("debug", true).toString());
    }

    /**
     * 服务器id
     */
    public String serverId() {
        // Objects.toString with a null default turns a missing key into null, which
        // StrUtil.isBlank treats like an empty or whitespace-only value, so all three cases throw.
        String serverId = Objects.toString(attribute.get("serverId"), null);
        if (StrUtil.isBlank(serverId)) {
            throw new RuntimeException("not set serverId");
        }
        return serverId;
    }

    /**
     * 根包路径
     */
    public String rootPackage() {
        // Same rule as serverId: a missing, empty or whitespace-only value throws instead of
        // returning.
        String rootPackage = Objects.toString(attribute.get("rootPackage"), null);
        if (StrUtil.isBlank(rootPackage)) {
            throw new RuntimeException("not set rootPackage");
        }
        return rootPackage;
    }

    /**
     * 服务器名
     */
    public String serverName() {
        // Returns an empty string when unset, so unlike serverId this never throws for a missing
        // name.
        return attribute.getOrDefault("serverName", "").toString();
    }

    /**
     * 综合属性
     */
    private SimpleCache<Object, Object> attribute = new SimpleLocalCache<>();
    /**
     * Json
     */
    private IJsonFactory jsonFactory;
    /**
     * 缓冲区
     */
    private IByteBuffFactory byteBuffFactory;
    /**
     * These factories are only held here; each stays null until its setter runs, so the getters
     * return null before that.
     */
    private IDFactory idFactory;

    private SessionFactory sessionFactory;

    private ProtocolBufferProvider protocolBufferProvider;

    /**
     * Starts at STOP, and setStatus is the only way it changes.
     */
    private ServerStatusEnum status = ServerStatusEnum.STOP;

    public SimpleCache<Object, Object> getAttribute() {
        return attribute;
    }

    public IJsonFactory getJsonFactory() {
        return jsonFactory;
    }

    public IByteBuffFactory getByteBuffFactory() {
        return byteBuffFactory;
    }

    public IDFactory getIdFactory() {
        return idFactory;
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public ProtocolBufferProvider getProtocolBufferProvider() {
        return protocolBufferProvider;
    }

    public ServerStatusEnum getStatus() {
        return status;
    }

    /**
     * Replaces the whole store, so any values put in the previous one are no longer seen by the
     * accessors above.
     */
    public void setAttribute(SimpleCache<Object, Object> attribute) {
        this.attribute = attribute;
    }

    public void setJsonFactory(IJsonFactory jsonFactory) {
        this.jsonFactory = jsonFactory;
    }

    public void setByteBuffFactory(IByteBuffFactory byteBuffFactory) {
        this.byteBuffFactory = byteBuffFactory;
    }

    public void setIdFactory(IDFactory idFactory) {
        this.idFactory = idFactory;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void setProtocolBufferProvider(ProtocolBufferProvider protocolBufferProvider) {
        this.protocolBufferProvider = protocolBufferProvider;
    }

    public void setStatus(ServerStatusEnum status) {
        this.status = status;
    }

    @Override
    public boolean equals(final Object o) {
        // Compares all seven fields null-safely through their getters, so two contexts are equal
        // only when every component is equal, including the attribute store.
        if (o == this) return true;
        if (!(o instanceof ServerContext)) return false;
        final ServerContext other = (ServerContext) o;
        final Object this$attribute = this.getAttribute();
        final Object other$attribute = other.getAttribute();
        if (this$attribute == null ? other$attribute != null : !this$attribute.equals(other$attribute)) return false;
        final Object this$jsonFactory = this.getJsonFactory();
        final Object other$jsonFactory = other.getJsonFactory();
        if (this$jsonFactory == null ? other$jsonFactory != null : !this$jsonFactory.equals(other$jsonFactory))
            return false;
        final Object this$byteBuffFactory = this.getByteBuffFactory();
        final Object other$byteBuffFactory = other.getByteBuffFactory();
        if (this$byteBuffFactory == null ? other$byteBuffFactory != null : !this$byteBuffFactory.equals(other$byteBuffFactory))
            return false;
        final Object this$idFactory = this.getIdFactory();
        final Object other$idFactory = other.getIdFactory();
        if (this$idFactory == null ? other$idFactory != null : !this$idFactory.equals(other$idFactory)) return false;
        final Object this$sessionFactory = this.getSessionFactory();
        final Object other$sessionFactory = other.getSessionFactory();
        if (this$sessionFactory == null ? other$sessionFactory != null : !this$sessionFactory.equals(other$sessionFactory))
            return false;
        final Object this$protocolBufferProvider = this.getProtocolBufferProvider();
        final Object other$protocolBufferProvider = other.getProtocolBufferProvider();
        if (this$protocolBufferProvider == null ? other$protocolBufferProvider != null : !this$protocolBufferProvider.equals(other$protocolBufferProvider))
            return false;
        final Object this$status = this.getStatus();
        final Object other$status = other.getStatus();
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the same seven fields in order as result*59 + fieldHash, using 43 for a null
        // field. For example, with attribute hashing to h, the first step gives 59 + h, and a null
        // jsonFactory then gives (59 + h)*59 + 43.
        final int PRIME = 59;
        int result = 1;
        final Object $attribute = this.getAttribute();
        result = result * PRIME + ($attribute == null ? 43 : $attribute.hashCode());
        final Object $jsonFactory = this.getJsonFactory();
        result = result * PRIME + ($jsonFactory == null ? 43 : $jsonFactory.hashCode());
        final Object $byteBuffFactory = this.getByteBuffFactory();
        result = result * PRIME + ($byteBuffFactory == null ? 43 : $byteBuffFactory.hashCode());
        final Object $idFactory = this.getIdFactory();
        result = result * PRIME + ($idFactory == null ? 43 : $idFactory.hashCode());
        final Object $sessionFactory = this.getSessionFactory();
        result = result * PRIME + ($sessionFactory == null ? 43 : $sessionFactory.hashCode());
        final Object $protocolBufferProvider = this.getProtocolBufferProvider();
        result = result * PRIME + ($protocolBufferProvider == null ? 43 : $protocolBufferProvider.hashCode());
        final Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints every field through its getter, so the output includes the attribute store's and
        // factories' own toString.
        return "ServerContext(attribute=" + this.getAttribute() + ", jsonFactory=" + this.getJsonFactory() + ", byteBuffFactory=" + this.getByteBuffFactory() + ", idFactory=" + this.getIdFactory() + ", sessionFactory=" + this.getSessionFactory() + ", protocolBufferProvider=" + this.getProtocolBufferProvider() + ", status=" + this.getStatus() + ")";
    }
}
