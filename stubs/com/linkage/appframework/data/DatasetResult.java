/*
 * Stand-in for the web framework's com.linkage.appframework.data.DatasetResult,
 * which no registry serves: the rows of a ResultSet, column labels upper-cased.
 */
package com.linkage.appframework.data;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

public class DatasetResult extends ArrayList<IData> implements IDataset
{
    /**
     * 读取结果集的全部行
     */
    public DatasetResult(ResultSet rs) throws SQLException
    {
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next())
        {
            DataMap row = new DataMap();
            for (int i = 1; i <= meta.getColumnCount(); i++)
            {
                row.put(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
            }
            add(row);
        }
    }

    /**
     * 取第i行
     */
    public IData getData(int i)
    {
        return get(i);
    }
}
