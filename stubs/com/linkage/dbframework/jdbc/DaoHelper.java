/*
 * Stand-in for the web framework's com.linkage.dbframework.jdbc.DaoHelper,
 * which no registry serves: only the members this project calls.
 */
package com.linkage.dbframework.jdbc;

public class DaoHelper
{
    /**
     * 取数据库当前时间的SQL
     */
    public static String getCurrentTimeSql()
    {
        return "select localtimestamp";
    }
}
