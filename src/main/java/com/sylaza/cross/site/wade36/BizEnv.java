/*
 * Loads runtime switches and a list of privileged staff IDs from database tables into static maps,
 * then answers lookups from those maps. initEnvMap must run before any getter, because the three
 * maps stay null until it does. Each load queries the cen1 connection first and retries on sdcen1
 * when that returns nothing. getDataFromSql and getCurrentDbTimeMillis each take a connection from
 * ConnectionManager, query it, and release it in a finally block. Lookups of absent keys give
 * false or null instead of throwing.
 */
package com.sylaza.cross.site.wade36;

import com.linkage.appframework.data.DatasetResult;
import com.linkage.appframework.data.IData;
import com.linkage.appframework.data.IDataset;
import com.linkage.dbframework.jdbc.ConnectionManager;
import com.linkage.dbframework.jdbc.DaoHelper;
import com.linkage.dbframework.jdbc.StdParameterStatement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentHashMap;

public class BizEnv
{
    public static final String SD_CEN_NAME = "sdcen1";
    public static final String CEN_NAME = "cen1";
    /**
     * boolMap holds PARAM_TYPE "B" rows, stringMap holds "S" rows, and superMap holds staff IDs,
     * whose value is always true.
     */
    private static ConcurrentHashMap<String, Boolean> boolMap = null;
    private static ConcurrentHashMap<String, String> stringMap = null;
    private static ConcurrentHashMap<String, Boolean> superMap = null;

    /**
     * 初始化Environment HashMap
     */
    public static void initEnvMap()
    {
        // The first call creates each map. Later calls empty it, so rows removed from the tables
        // also disappear on reload.
        if (boolMap == null)
            boolMap = new ConcurrentHashMap<String, Boolean>();
        else
            boolMap.clear();
        if (stringMap == null)
            stringMap = new ConcurrentHashMap<String, String>();
        else
            stringMap.clear();
        if (superMap == null)
            superMap = new ConcurrentHashMap<String, Boolean>();
        else
            superMap.clear();
        try
        {
            IDataset ds = null;
            // getDataFromSql returns null both on error and on zero rows, so either case triggers
            // the retry on sdcen1.
            ds = getDataFromSql("Select PARAM_NAME,PARAM_VALUE,PARAM_TYPE from td_s_bizenv where STATE='U' AND PARAM_NAME like 'xss_%'", null, CEN_NAME, null);
            if (ds == null)
            {
                ds = getDataFromSql("Select PARAM_NAME,PARAM_VALUE,PARAM_TYPE from td_s_bizenv where STATE='U' AND PARAM_NAME like 'xss_%'", null, SD_CEN_NAME, null);
            }
            if (ds != null && ds.size() > 0)
            {
                for (int i = 0; i < ds.size(); i++)
                {
                    IData data = ds.getData(i);
                    String type = data.getString("PARAM_TYPE", "");
                    String name = data.getString("PARAM_NAME", "");
                    String value = data.getString("PARAM_VALUE", "");
                    // Only the exact lowercase text "true" maps to TRUE; "TRUE" or "1" give FALSE.
                    // Rows whose type is neither "B" nor "S" are skipped.
                    if (type.equals("B"))
                        boolMap.put(name, value.equals("true") ? Boolean.TRUE
                                : Boolean.FALSE);
                    if (type.equals("S"))
                        stringMap.put(name, value);
                }
            }

        }
        catch (Exception e)
        {
            // A failure here is only logged, so the super-staff load below still runs.
            e.printStackTrace();
        }
        try
        {
            IDataset ds = null;
            ds = getDataFromSql("select DATA_ID from td_s_static where type_id='SUPER_STAFF_ID' ", null, CEN_NAME, null);
            if (ds == null)
            {
                ds = getDataFromSql("select DATA_ID from td_s_static where type_id='SUPER_STAFF_ID' ", null, SD_CEN_NAME, null);
            }
            if (ds != null && ds.size() > 0)
            {
                for (int i = 0; i < ds.size(); i++)
                {
                    IData data = ds.getData(i);
                    String staffId = data.getString("DATA_ID", "");
                    // Empty DATA_ID values are skipped, so the empty string never counts as super
                    // staff.
                    if (!staffId.equals(""))
                    {
                        superMap.put(staffId, true);
                    }
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * 取对应键值的bool环境参数
     */
    public static boolean getEnvBoolean(String sKey)
    {
        // This throws NullPointerException if initEnvMap never ran. A key with no row reads as
        // false.
        Boolean bRet = boolMap.get(sKey);
        if (bRet == null)
            bRet=Boolean.FALSE;
        return bRet;
    }
    /**
     * 取对应键值的string环境参数
     */
    public static String getEnvString(String sKey)
    {
        // Unlike the boolean getters, a missing key gives null here.
        return stringMap.get(sKey);
    }
    /**
     * 判读是否是系统特超员工
     */
    public static boolean isSuperStaff(String sKey)
    {
        // This is a membership test: any ID not loaded from SUPER_STAFF_ID rows gives false.
        Boolean bRet = superMap.get(sKey);
        if (bRet == null)
            bRet=Boolean.FALSE;
        return bRet;
    }
    /**
     * 取数据的通用方法
     * @param sSql
     * @param param
     * @param jdbc_name
     * @param RouteId
     * @return IDataset
     */
    public static IDataset getDataFromSql(String sSql,IData param,String jdbc_name,String RouteId)
    {
        Connection conn = null;
        ResultSet rs = null;
        Statement stmt = null;
        DatasetResult result = null;
        try
        {
            // A non-null RouteId overrides the caller's jdbc_name with the name ConnectionManager
            // resolves for that route and "eparchy".
            if(RouteId != null){
            	jdbc_name = ConnectionManager.getInstance().getDefaultNameByDatabase(RouteId,"eparchy");
            }
            conn = ConnectionManager.getInstance().getConnection(jdbc_name);
            // With parameters, the SQL goes through StdParameterStatement for binding. Without
            // them, the text is executed as is.
            if(param!=null){
            	StdParameterStatement statement = new StdParameterStatement(conn,sSql,param);
            	rs = statement.executeQuery();
            }else{
            	stmt = conn.createStatement();
            	rs = stmt.executeQuery(sSql);
            }
            // The result is built from rs here, before the finally block closes rs.
            result = new DatasetResult(rs);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(rs!=null)
                  rs.close();
                if(conn!=null)
                  ConnectionManager.getInstance().closeConnection(conn);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Failure and an empty result both come back as null, so callers cannot tell them apart.
        if(result == null)
        {
        	return null;
        }
        else
        {
        	if(result.size()==0)
        	{
        		return null;
        	}
        	else
        	{
        		return result;
        	}
        }
    }
    /**
     * 取当前数据库的时间
     * @param dbName
     * @return long
     */
    public static long getCurrentDbTimeMillis(String dbName)
    {
    	// The method returns 0 when anything fails, for example when no row comes back, time stays
    	// null and formatting throws.
    	long milliseconds = 0;
        Connection conn = null;
        ResultSet rs = null;
        Statement stmt = null;
        try
        {
        	conn = ConnectionManager.getInstance().getConnection(dbName);
        	stmt = conn.createStatement();
        	// DaoHelper supplies the time query, and only the first column of the first row is
        	// read.
        	rs = stmt.executeQuery(DaoHelper.getCurrentTimeSql());
        	Timestamp time = null;
        	if(rs.next())
        	{
        		time = rs.getTimestamp(1);
        	}
        	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        	// Formatting and parsing with the same 17-digit pattern keeps millisecond precision.
        	// Both steps use the JVM default time zone.
        	milliseconds = dateFormat.parse(dateFormat.format(time)).getTime();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(rs!=null)
                {
                  rs.close();
                }
                if(conn!=null)
                {
                  ConnectionManager.getInstance().closeConnection(conn);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return milliseconds;
    }
}
