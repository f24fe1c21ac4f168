/*
 * Names the two environments the SDK runs against; TellevikPayConfig defaults to PRO.
 */
package com.tellevik.upbc.cashier;

/**
 * 环境：测试或生产，名称带入小程序路径
 */
public enum TellevikEnv {
    TEST,
    PRO
}
