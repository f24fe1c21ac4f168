/*
 * Holds the four push fields carried from a tapped notification to Flutter.
 */
package com.valderex.valderex_flutter_push

data class EMNotification(
        /// 哪个用户名发的推送
        var f: String?,

        /// 标题
        var t: String?,

        /// 内容
        var m: String?,

        /// 环信的扩展字段
        var g: String?)
