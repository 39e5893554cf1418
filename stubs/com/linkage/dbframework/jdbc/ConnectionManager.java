/*
 * Stand-in for the web framework's com.linkage.dbframework.jdbc.ConnectionManager,
 * which no registry serves: named JDBC connections read from jdbc.properties
 * on the classpath ("NAME.url"), and route ids mapped to those names
 * ("route.ROUTEID.TYPE").
 */
package com.linkage.dbframework.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class ConnectionManager
{
    private static ConnectionManager instance;
    private final Properties settings = new Properties();

    private ConnectionManager() throws IOException
    {
        try (InputStream in = ConnectionManager.class.getResourceAsStream("/jdbc.properties"))
        {
            if (in == null)
                throw new IOException("jdbc.properties not found on the classpath");
            settings.load(in);
        }
    }

    /**
     * 取连接管理器的唯一实例
     */
    public static synchronized ConnectionManager getInstance() throws IOException
    {
        if (instance == null)
            instance = new ConnectionManager();
        return instance;
    }

    /**
     * 取路由对应类型的连接名
     */
    public String getDefaultNameByDatabase(String routeId, String type) throws SQLException
    {
        return require("route." + routeId + "." + type);
    }

    /**
     * 按连接名取数据库连接
     */
    public Connection getConnection(String name) throws SQLException
    {
        return DriverManager.getConnection(require(name + ".url"));
    }

    /**
     * 关闭数据库连接
     */
    public void closeConnection(Connection conn) throws SQLException
    {
        conn.close();
    }

    private String require(String key) throws SQLException
    {
        String value = settings.getProperty(key);
        if (value == null)
            throw new SQLException("no setting " + key + " in jdbc.properties");
        return value;
    }
}
