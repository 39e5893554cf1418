/*
 * Stand-in for the web framework's com.linkage.dbframework.jdbc.StdParameterStatement,
 * which no registry serves: binds the SQL's :NAME placeholders from an IData.
 */
package com.linkage.dbframework.jdbc;

import com.linkage.appframework.data.IData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StdParameterStatement
{
    private static final Pattern NAME = Pattern.compile(":(\\w+)");
    private final PreparedStatement statement;

    /**
     * 以IData中的同名值绑定SQL的:NAME参数
     */
    public StdParameterStatement(Connection conn, String sql, IData param) throws SQLException
    {
        statement = conn.prepareStatement(NAME.matcher(sql).replaceAll("?"));
        Matcher names = NAME.matcher(sql);
        for (int i = 1; names.find(); i++)
        {
            statement.setString(i, param.getString(names.group(1), null));
        }
    }

    /**
     * 执行查询
     */
    public ResultSet executeQuery() throws SQLException
    {
        return statement.executeQuery();
    }
}
