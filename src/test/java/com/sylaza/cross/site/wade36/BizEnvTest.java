/*
 * Exercises BizEnv against database tables on the two named connections, CEN_NAME and SD_CEN_NAME,
 * which are reached through ConnectionManager. Before each test, td_s_bizenv and td_s_static are
 * emptied on both connections. Each test then inserts its own rows and calls BizEnv.initEnvMap
 * itself before reading values. The asserts pin which rows become boolean or string settings, when
 * the second connection's rows are used, how named parameters bind in getDataFromSql, and that the
 * database clock is close to the local one.
 */
package com.sylaza.cross.site.wade36;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.linkage.appframework.data.DataMap;
import com.linkage.appframework.data.IDataset;
import com.linkage.dbframework.jdbc.ConnectionManager;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class BizEnvTest
{
    /**
     * Runs the statements on the named connection of the test settings.
     */
    public static void sql(String db, String... statements) throws Exception
    {
        // The connection and the statement are both closed on exit, even when a statement fails. A
        // failing statement ends the loop, so the statements after it are not run.
        try (Connection conn = ConnectionManager.getInstance().getConnection(db);
             Statement st = conn.createStatement())
        {
            for (String s : statements)
            {
                st.execute(s);
            }
        }
    }

    @BeforeEach
    public void emptyTables() throws Exception
    {
        // Both connections are cleared because the fallback test expects rows on SD_CEN_NAME to be
        // used when CEN_NAME has none. A row left over from another test would change what
        // initEnvMap loads.
        for (String db : new String[] {BizEnv.CEN_NAME, BizEnv.SD_CEN_NAME})
        {
            sql(db, "delete from td_s_bizenv", "delete from td_s_static");
        }
    }

    @Test
    public void initEnvMapLoadsUsedXssParamsAndSuperStaff() throws Exception
    {
        // Only xss_page_a should load as true. xss_page_b holds 'false', xss_page_c has 'E' rather
        // than 'U' in its last column, and other_page lacks the xss_ prefix. xss_name has 'S' in
        // the third column, so it loads as a string only.
        sql(BizEnv.CEN_NAME,
            "insert into td_s_bizenv values ('xss_page_a', 'true', 'B', 'U')",
            "insert into td_s_bizenv values ('xss_page_b', 'false', 'B', 'U')",
            "insert into td_s_bizenv values ('xss_name', 'v', 'S', 'U')",
            "insert into td_s_bizenv values ('xss_page_c', 'true', 'B', 'E')",
            "insert into td_s_bizenv values ('other_page', 'true', 'B', 'U')",
            "insert into td_s_static values ('SUPER_STAFF_ID', 'S001')",
            "insert into td_s_static values ('OTHER', 'S002')");
        // This row exists only on the second connection, and the asserts expect it to be ignored
        // while the first connection has rows.
        sql(BizEnv.SD_CEN_NAME, "insert into td_s_bizenv values ('xss_page_d', 'true', 'B', 'U')");
        BizEnv.initEnvMap();
        assertTrue(BizEnv.getEnvBoolean("xss_page_a"));
        assertFalse(BizEnv.getEnvBoolean("xss_page_b"));
        assertFalse(BizEnv.getEnvBoolean("xss_page_c"));
        assertFalse(BizEnv.getEnvBoolean("other_page"));
        assertFalse(BizEnv.getEnvBoolean("xss_page_d"));
        assertFalse(BizEnv.getEnvBoolean("xss_name"));
        assertEquals("v", BizEnv.getEnvString("xss_name"));
        // A boolean row gives no string value.
        assertNull(BizEnv.getEnvString("xss_page_a"));
        // Only the row keyed SUPER_STAFF_ID in td_s_static names a super staff id, so S002 under
        // OTHER is not one.
        assertTrue(BizEnv.isSuperStaff("S001"));
        assertFalse(BizEnv.isSuperStaff("S002"));
    }

    @Test
    public void initEnvMapFallsBackToSdcen1() throws Exception
    {
        // The first connection is left empty here, so both the setting and the super staff id are
        // expected from SD_CEN_NAME.
        sql(BizEnv.SD_CEN_NAME,
            "insert into td_s_bizenv values ('xss_page_d', 'true', 'B', 'U')",
            "insert into td_s_static values ('SUPER_STAFF_ID', 'S003')");
        BizEnv.initEnvMap();
        assertTrue(BizEnv.getEnvBoolean("xss_page_d"));
        assertTrue(BizEnv.isSuperStaff("S003"));
    }

    @Test
    public void getDataFromSqlBindsNamesAndFollowsRoute() throws Exception
    {
        sql(BizEnv.SD_CEN_NAME,
            "insert into td_s_bizenv values ('xss_page_d', 'true', 'B', 'U')",
            "insert into td_s_bizenv values ('xss_page_e', 'true', 'B', 'U')");
        DataMap param = new DataMap();
        param.put("NAME", "xss_page_e");
        String query = "select param_name from td_s_bizenv where param_name = :NAME";
        // With no connection name and route "0531", the query is expected to run where the rows
        // are, on SD_CEN_NAME. Naming CEN_NAME instead finds no row, and an empty result comes
        // back as null, as it does for a name that matches nothing.
        IDataset ds = BizEnv.getDataFromSql(query, param, null, "0531");
        assertEquals(1, ds.size());
        // The column comes back under its upper-cased label, PARAM_NAME.
        assertEquals("xss_page_e", ds.getData(0).getString("PARAM_NAME", ""));
        assertNull(BizEnv.getDataFromSql(query, param, BizEnv.CEN_NAME, null));
        param.put("NAME", "none");
        assertNull(BizEnv.getDataFromSql(query, param, null, "0531"));
    }

    @Test
    public void getCurrentDbTimeMillisReadsTheDatabaseClock()
    {
        long before = System.currentTimeMillis();
        long time = BizEnv.getCurrentDbTimeMillis(BizEnv.CEN_NAME);
        // Up to five seconds of difference is allowed between the database time and the local
        // clock, so the two must run on roughly matching clocks.
        assertTrue(Math.abs(time - before) < 5000, "db time " + time + ", clock " + before);
    }
}
