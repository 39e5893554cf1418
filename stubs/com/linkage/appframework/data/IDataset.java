/*
 * Stand-in for the web framework's com.linkage.appframework.data.IDataset,
 * which no registry serves: only the members this project calls.
 */
package com.linkage.appframework.data;

public interface IDataset
{
    /**
     * 行数
     */
    int size();

    /**
     * 取第i行
     */
    IData getData(int i);
}
