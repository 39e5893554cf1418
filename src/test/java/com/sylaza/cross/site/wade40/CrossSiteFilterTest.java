/*
 * Drives CrossSiteFilter with Spring mock requests and checks whether each request is passed down
 * the chain or refused. A request counts as passed when the mock chain recorded it. A refusal
 * leaves the chain's request null and writes either an HTML error page or, for ajax service calls,
 * JSON in a callback. Whitelist rows live in td_s_bizenv on CEN_NAME, which setUp empties, and
 * each call inits a fresh filter after the rows it needs are inserted.
 */
package com.sylaza.cross.site.wade40;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylaza.cross.site.wade36.BizEnv;
import com.sylaza.cross.site.wade36.BizEnvTest;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class CrossSiteFilterTest
{
    /**
     * These are reset by setUp. Tests that filter more than once also replace chain, because a
     * MockFilterChain refuses a second invocation with IllegalStateException.
     */
    private MockFilterConfig config;
    private MockFilterChain chain;
    private MockHttpServletResponse response;

    @BeforeEach
    public void setUp() throws Exception
    {
        BizEnvTest.sql(BizEnv.CEN_NAME, "delete from td_s_bizenv");
        config = new MockFilterConfig();
        chain = new MockFilterChain();
        response = new MockHttpServletResponse();
    }

    private void filter(String... params) throws Exception
    {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
        // Arguments are read as name/value pairs, so an odd count fails with
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2)
        {
            // addParameter appends to an existing name, so a repeated name such as q carries
            // several values. The first test uses this to show a bad value is caught even when it
            // is not the first.
            request.addParameter(params[i], params[i + 1]);
        }
        // A new filter per call means init runs again with the config as it stands, including any
        // init parameter added by the test.
        CrossSiteFilter filter = new CrossSiteFilter();
        filter.init(config);
        filter.doFilter(request, response, chain);
    }

    @Test
    public void refusesIllegalCharsWithTheHtmlPage() throws Exception
    {
        // The four values are an angle bracket at each end of the value and the same two brackets
        // written as numeric character references. setUp runs for each value so every check starts
        // with an empty response and an unused chain.
        for (String value : new String[] {"<b", "b>", "&#60;b", "b&#62;"})
        {
            setUp();
            filter("q", "ok", "q", value);
            assertNull(chain.getRequest(), value);
            String page = response.getContentAsString();
            assertTrue(page.startsWith("<!DOCTYPE html>") && page.contains(">Illegal Char</font>"), page);
        }
    }

    @Test
    public void passesCleanAndEmptyValues() throws Exception
    {
        // An empty value passes, and nothing is written to the response.
        filter("q", "ok", "e", "");
        assertNotNull(chain.getRequest());
        assertEquals("", response.getContentAsString());
    }

    @Test
    public void answersAjaxWithJsonInAPlainCallbackOnly() throws Exception
    {
        filter("service", "ajax", "callback", "cb", "q", "<b>");
        String content = response.getContentAsString();
        assertTrue(content.startsWith("cb(") && content.endsWith(")"), content);
        // substring(3, length - 1) strips the "cb(" prefix and the closing bracket, leaving the
        // JSON.
        JSONObject context = new JSONObject(content.substring(3, content.length() - 1)).getJSONObject("context");
        assertEquals("-1", context.getString("resultCode"));
        assertEquals("Illegal Char", context.getString("resultInfo"));
        assertNull(chain.getRequest());

        setUp();
        // The callback "a-b" contains a hyphen, which the test expects to drop the wrapper, so the
        // whole response is parsed as plain JSON.
        filter("service", "ajax", "callback", "a-b", "q", "<b>");
        assertEquals("Illegal Char", new JSONObject(response.getContentAsString())
            .getJSONObject("context").getString("resultInfo"));
    }

    @Test
    public void passesWhitelistedPageClazzAndService() throws Exception
    {
        // Each whitelist key is xss_page_, xss_clazz_ or xss_service_ followed by the request
        // parameter's value. A row holding 'false' does not whitelist its page.
        BizEnvTest.sql(BizEnv.CEN_NAME,
            "insert into td_s_bizenv values ('xss_page_edit', 'true', 'B', 'U')",
            "insert into td_s_bizenv values ('xss_clazz_Notes', 'true', 'B', 'U')",
            "insert into td_s_bizenv values ('xss_service_save', 'true', 'B', 'U')",
            "insert into td_s_bizenv values ('xss_page_off', 'false', 'B', 'U')");
        for (String[] key : new String[][] {{"page", "edit"}, {"clazz", "Notes"}, {"service", "save"}})
        {
            chain = new MockFilterChain();
            filter(key[0], key[1], "q", "<b>");
            assertNotNull(chain.getRequest(), key[0]);
        }
        chain = new MockFilterChain();
        filter("page", "off", "q", "<b>");
        assertNull(chain.getRequest());

        // the downstream failure reaches the container, and the chain runs once
        chain = new MockFilterChain(new HttpServlet()
        {
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException
            {
                throw new ServletException("down");
            }
        });
        assertEquals("down", assertThrows(ServletException.class, () -> filter("page", "edit")).getMessage());
    }

    @Test
    public void checkAllFalseChecksOnlyFlaggedRequests() throws Exception
    {
        // With XSS_Check_All set to false, an unflagged request passes despite "<b>". Once page
        // edit has a 'true' row, a request for that page is checked and refused.
        config.addInitParameter("XSS_Check_All", "false");
        filter("q", "<b>");
        assertNotNull(chain.getRequest());

        BizEnvTest.sql(BizEnv.CEN_NAME, "insert into td_s_bizenv values ('xss_page_edit', 'true', 'B', 'U')");
        chain = new MockFilterChain();
        filter("page", "edit", "q", "<b>");
        assertNull(chain.getRequest());
        assertTrue(response.getContentAsString().contains(">Illegal Char</font>"));
    }
}
