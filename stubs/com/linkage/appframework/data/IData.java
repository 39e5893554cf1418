/*
 * Stand-in for the web framework's com.linkage.appframework.data.IData,
 * which no registry serves: only the members this project calls.
 */
package com.linkage.appframework.data;

public interface IData
{
    /**
     * 取字段的字符串值, 没有时返回缺省值
     */
    String getString(String name, String defaultValue);
}
