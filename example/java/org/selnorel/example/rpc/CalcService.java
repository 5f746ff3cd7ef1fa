/*
 * RPC contract with integer addition and division, implemented by CalcServiceImpl.
 */
package org.selnorel.example.rpc;

/**
 * RPC示例服务接口：服务端注册与客户端查找都用它的类名(加plugins.rpc的suffix)
 */
public interface CalcService {

    int add(int a, int b);

    int div(int a, int b);
}
