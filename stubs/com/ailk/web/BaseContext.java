/*
 * Stand-in for the web framework's com.ailk.web.BaseContext, which no registry
 * serves: only its Ajax answer, whose context carries the result code and info
 * and which prints itself as JSON.
 */
package com.ailk.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class BaseContext
{
    private final Ajax ajax = new Ajax();

    /**
     * 请求的上下文
     */
    public BaseContext(HttpServletRequest request, HttpServletResponse response)
    {
    }

    /**
     * 取本上下文的Ajax应答
     */
    public Ajax getAjax()
    {
        return ajax;
    }

    public static class Ajax
    {
        private final Context context = new Context();

        /**
         * 取应答的上下文
         */
        public Context getContext()
        {
            return context;
        }

        /**
         * 应答的JSON
         */
        public String toString()
        {
            return new JSONObject().put("context", context.json).toString();
        }
    }

    public static class Context
    {
        private final JSONObject json = new JSONObject();

        /**
         * 设置结果编码
         */
        public void setResultCode(String resultCode)
        {
            json.put("resultCode", resultCode);
        }

        /**
         * 设置结果信息
         */
        public void setResultInfo(String resultInfo)
        {
            json.put("resultInfo", resultInfo);
        }
    }
}
