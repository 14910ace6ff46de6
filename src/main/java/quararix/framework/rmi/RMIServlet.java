package quararix.framework.rmi;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

/**
 * Remote calls over HTTP: className names the service, methodName the method, params its
 * arguments as a JSON array. The answer is {"retCode":0,"result":...}, or on failure
 * {"retCode":1,"result":"message detail"}; the repository transaction is committed on success and
 * rolled back on failure.
 */
public class RMIServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(RMIServlet.class);

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		String params = request.getParameter("params");
		RMIModule rmi = RMIModule.getInstance();
		JSONObject json = new JSONObject();
		try {
			Object result = rmi.getService(request.getParameter("className")).execute(request.getParameter("methodName"),
					params == null || params.length() == 0 ? new JSONArray() : new JSONArray(params));
			json.put("retCode", 0);
			json.put("result", result);
			rmi.getDaoModule().doCommit();
		} catch (RuntimeException e) {
			log.error("RMI Error", e);
			rmi.getDaoModule().doRollback();
			String msg = e.getMessage() == null ? e.toString() : e.getMessage();
			if (e instanceof QuararixException && ((QuararixException) e).getDetail() != null) {
				msg += " " + ((QuararixException) e).getDetail();
			}
			json = new JSONObject();
			json.put("retCode", 1);
			json.put("result", msg);
		}
		response.setContentType("application/json; charset=UTF-8");
		response.getOutputStream().write(json.toString().getBytes("UTF-8"));
	}
}
