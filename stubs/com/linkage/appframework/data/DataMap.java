/*
 * Stand-in for the web framework's map-backed IData, which no registry
 * serves: holds a row of a result or the parameters of a statement.
 */
package com.linkage.appframework.data;

import java.util.HashMap;

public class DataMap extends HashMap<String, Object> implements IData
{
    /**
     * 取字段的字符串值, 没有时返回缺省值
     */
    public String getString(String name, String defaultValue)
    {
        Object value = get(name);
        return value == null ? defaultValue : value.toString();
    }
}
