/*
 * A servlet filter that stops requests whose parameter values contain angle brackets and answers
 * them with an error page instead of passing them on. Whether a request is scanned depends on
 * bCheckAll and on three BizEnv boolean flags keyed by the request's page, clazz and service
 * parameters. init loads those flags through BizEnv.initEnvMap, so it must run before doFilter.
 * Rejected requests get their reply from doError, which picks an Ajax result or an HTML page based
 * on the service parameter.
 */
package com.sylaza.cross.site.wade40;

import com.sylaza.cross.site.wade36.BizEnv;
import com.ailk.web.BaseContext;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CrossSiteFilter implements Filter
{
    /**
     * Defaults to true. Only the exact value "false" turns it off; a missing, empty or other value
     * such as "FALSE" keeps it on.
     */
    private boolean bCheckAll=true;

    public void init(FilterConfig config) throws ServletException
    {
        String sCheckAll = config.getInitParameter("XSS_Check_All");
        if (null!=sCheckAll && !"".equals(sCheckAll))
        {
            bCheckAll=!sCheckAll.equals("false");
        }
        // Flags are loaded once at filter start and are not refreshed per request.
        BizEnv.initEnvMap();
    }

    public void doFilter(ServletRequest servletRequest,
            ServletResponse servletResponse, FilterChain filterchain)
            throws IOException, ServletException
    {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response=(HttpServletResponse)servletResponse;
        boolean bPage = false; 
        boolean bClazz = false;
        boolean bService = false;
        String page = request.getParameter("page");
        String clazz = request.getParameter("clazz");
        String service = request.getParameter("service");
        try
        {
        	// An absent parameter still forms a key, for example "xss_page_null", which normally
        	// has no row and so reads false.
        	bPage = BizEnv.getEnvBoolean("xss_page_"+page);
        	bClazz = BizEnv.getEnvBoolean("xss_clazz_"+clazz);
        	bService = BizEnv.getEnvBoolean("xss_service_"+service);
        }
        catch (Exception e)
        {
            // If the maps were never loaded the lookups throw. All three flags then stay false.
            e.printStackTrace();
        }
        // In check-all mode, a true flag exempts the request from scanning, so it goes straight
        // down the chain.
        if (bCheckAll && (bPage || bClazz || bService))
        {
            filterchain.doFilter(request, servletResponse);
            return;
        }
        // When check-all is off, the flags mean the opposite: only flagged requests are scanned.
        // With check-all off and no flag, the request passes unscanned.
        if (bPage || bClazz || bService)
        {
        	if (bCheckAll == false)
        	{
        	    if(checkIllegalChar(request))
                {
                    try
                    {
                        doError(request,response,"Illegal Char");
                    }
                    catch (Exception e)
                    {
                        // If doError itself throws, a minimal HTML message is written straight to
                        // the output stream.
                        ServletOutputStream out;
                        out = response.getOutputStream();
                        String strOut = "<html>Illegal Char</html>";
                        out.write(strOut.getBytes());
                        out.flush();
                        out.close();
                    }
                    // Returning without calling the chain keeps a rejected request from reaching
                    // its target.
                    return;
                   
                }
        	}
        }
        else
        {
        	// Check-all on and no flag set: every such request is scanned.
        	if (bCheckAll)
        	{
        		if(checkIllegalChar(request))
        		{
        		    try
        		    {
        			    doError(request,response,"Illegal Char");
        		    }
        		    catch (Exception e)
        		    {
        		    	ServletOutputStream out;
        		    	out = response.getOutputStream();
        		    	String strOut = "<html>Illegal Char</html>";
        		    	out.write(strOut.getBytes());
        		    	out.flush();
        		    	out.close();
        		    }
                    return;

        		}
        	}    	
        }
        // Reached when the scan found nothing or was not applied.
        filterchain.doFilter(request, servletResponse);
        return;
    }

    public boolean checkIllegalChar(HttpServletRequest request)
    {
        // Every value of every parameter is examined, and the method returns true at the first
        // match.
        Enumeration fields = request.getParameterNames();
        
        while (fields.hasMoreElements())
        {
            String field = (String) fields.nextElement();
            String[] values = request.getParameterValues(field);
            if (values == null)
            {
                continue;
            }
            int nCount = values.length;
            for (int i = 0; i < nCount; i++)
            {
            	// Four substrings are tested: the literal angle brackets and their decimal
            	// character references &#60; and &#62;.
            	if (values[i].indexOf("<") >= 0)
                {
                    return true;
                }
                if (values[i].indexOf(">") >= 0)
                {
                    return true;
                }
                if (values[i].indexOf("&#60;") >= 0)
                {
                    return true;
                }
                if (values[i].indexOf("&#62;") >= 0)
                {
                    return true;
                }
            }
        }
        return false;
    }

    public void destroy()
    {

    }
    public boolean isTapestryAppServlet(HttpServletRequest request)
    {
        // Any non-empty service parameter marks the request as a Tapestry application request.
        String service = request.getParameter("service");
        if (service != null && !"".equals(service))
            return true;
        return false;
    }
    public boolean isTapestryAjax(HttpServletRequest request)
    {
        String service = request.getParameter("service");
        // Only the exact value "ajax" counts.
        if (service != null && "ajax".equals(service))
            return true;
        return false;
    }
    public boolean isHandlerServlet(HttpServletRequest request)
    {
        // Every slash is removed from the servlet path, so "/handler" becomes "handler". An empty
        // path gives false.
        String servletName=request.getServletPath().replaceAll("/","");
        if (servletName != null && !"".equals(servletName))
            return "handler".equals(servletName);
        return false;
    }
    public boolean isImpExpServlet(String servletName)
    {
        // Exact, case-sensitive comparison; null or empty gives false.
        if (servletName != null && !"".equals(servletName))
            return "impexp".equals(servletName);
        return false;
    }
    public boolean isAttachServlet(String servletName)
    {
        if (servletName != null && !"".equals(servletName))
            return "attach".equals(servletName);
        return false;
    }
    /**
     * Builds a fixed HTML error page with errorMessage placed inside it. Tapestry Ajax requests
     * get an Ajax result instead of that page.
     */
    public void doError(HttpServletRequest request,HttpServletResponse response,String errorMessage) throws Exception
    {
        StringBuilder params = new StringBuilder();
        String strHtml =  "<!DOCTYPE html><html><head><meta http-equiv='Content-Type' content='text/html; " +
    	    		"charset=utf-8' />" +
    	    		"<title>Excepiton</title><style type='text/css'>*{padding: 0;margin: 0;font-size: 12px;}" 
    	    		+"body{padding: 50px;}.arrow{position: relative;width: 20px;height: 20px;margin: 0 0 0 15px;}.arrow .arrow_border," +
    	    				".arrow .arrow_content{width: 0;height: 0;overflow: hidden;border-width: 10px;border-style: " +
    	    				"dashed dashed solid dashed;}.arrow .arrow_border{border-color: transparent transparent #CCCCCC transparent;}" +
    	    				".arrow .arrow_content{border-color: transparent transparent #EEEEEE transparent;position: absolute;top: 1px;}" +
    	    				".main{width: 400px;}.b1,.b2,.b3,.b4,.b5,.b6,.b7,.b8{height: 1px;overflow: hidden;display: block;}" +
    	    				".b1,.b8{height: 0px;margin: 0 5px;}.b1{border-bottom: #CCC solid 1px;}.b8{border-top: #CCC solid 1px;}" +
    	    				".b2,.b3,.b4,.b5,.b6,.b7{border-left: #CCC solid 1px;border-right: #CCC solid 1px;}.b2,.b7{margin: 0 3px;" +
    	    				"border-width: 2px;}.b3,.b6{margin: 0 2px;}.b4,.b5{margin: 0 1px;height: 2px;}.b2,.b3,.b4,.b5,.b6,.b7," +
    	    				".content{background-color: #EEE;}.content{border-left: solid #CCC 1px;border-right: solid #CCC 1px;" +
    	    				"padding: 25px;position: relative;}.content span{font-size: 72px;color: #CCCCCC;position: absolute;}" +
    	    				".content span.font-left{top: -10px;left: -30px;_left: -55px;}.content span.font-right{bottom: -45px;" +
    	    				"right: -30px;}.content p{text-indent: 2em;}.content p.translation{text-align: right;font-style: italic;}" +
    	    				"</style></head><body><center>    <div class='arrow'>        <div class='arrow_border'></div>        <div " +
    	    				"class='arrow_content'></div>    </div>    <div class='main'>        <b class='b1'></b>        " +
    	    				"<b class='b2'></b>        <b class='b3'></b>        <b class='b4'></b>        <div class='content'>" +
    	    				"            <span class='font-left'>“</span>            <span class='font-right'>”</span>" +
    	    				
    	    				"<font style='font-family:宋体; font-size:18px'" +
    	    				" color='red'>"+errorMessage+"</font>" +  
    	    				"</div>        <b class='b5'></b>        <b class='b6'></b>        <b class='b7'></b>       " +
    	    				" <b class='b8'></b>    </div> </center></body></html>";
        // An optional callback parameter is read for wrapping the Ajax reply.
        String callback = request.getParameter("callback");
        if(callback != null&& !"".equals(callback)){
        	params.append("&callback="+callback);
        }
        if(isTapestryAppServlet(request)){
        	if(isTapestryAjax(request))
        	{
        		// The Ajax reply carries result code "-1" and the message as result info.
        		BaseContext ctx = new BaseContext(request,response);
 	            ctx.getAjax().getContext().setResultCode("-1");
 			    ctx.getAjax().getContext().setResultInfo(errorMessage);
 			    String content = ctx.getAjax().toString();
 			    // only plain identifier callbacks are echoed back
 			    if(callback != null && callback.matches("[\\w.$]+")){
 	            	// For callback "cb" the body becomes "cb(" + content + ")". Callbacks with
 	            	// other characters get the plain content.
 	            	content = callback+"("+content+")";
 	            }
 			    response.getOutputStream().write(content.getBytes("utf-8"));
        	}else
        	{
        		// html stream
                response.getOutputStream().write(strHtml.getBytes("utf-8"));
        	}
        }else if(isHandlerServlet(request)){
            // Handler requests and all others get the same HTML page as non-Ajax Tapestry
            // requests.
            response.getOutputStream().write(strHtml.getBytes("utf-8"));
        }else{
            response.getOutputStream().write(strHtml.getBytes("utf-8"));
        }
        
    }

}
