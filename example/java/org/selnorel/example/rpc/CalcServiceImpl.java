/*
 * Implements CalcService with plain int arithmetic: add wraps on overflow, and div truncates
 * toward zero, e.g. div(7, 2) is 3 and div(-7, 2) is -3.
 */
package org.selnorel.example.rpc;

import org.selnorel.core.plugin.rpc.server.RpcService;

/**
 * 由RpcPlugin注册到ZooKeeper，由IocPlugin以CalcService的类名持有；div(a, 0)在服务端抛出ArithmeticException
 */
@RpcService(CalcService.class)
public class CalcServiceImpl implements CalcService {

    @Override
    public int add(int a, int b) {
        return a + b;
    }

    @Override
    public int div(int a, int b) {
        return a / b;
    }
}
