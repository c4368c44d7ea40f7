/*
 * Authenticates calls from other applications and checks a logged-in user's right to use this one,
 * using the configured app key, tickets held in Redis and per-URI parameter rules. isSecretKey
 * accepts a request either by the app key or by a key/ticket pair recorded in Redis, and on
 * success stores the parsed JSON and certificate id as request attributes for later handlers.
 * authAccess reads the user's duties from Redis, requires an entry for this app code and validates
 * the decrypted parameters, writing a JSON error through invalidResult when they fail.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.Digest;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ThirdService {
	private static Logger LOG = LoggerFactory.getLogger(ThirdService.class);
	private static String AppKey = null;
	private static String Md5Key = null;

	@Autowired
	private AolaiService aolaiSvc;
	@Autowired
	private HttpService httpSvc;
	@Autowired
	private RedisService redisSvc;
	@Autowired
	private UtilsService utilsSvc;

	/**
	 * Loads app.key and its MD5 hex once into static fields, then accepts either form of the key.
	 */
	private boolean checkAppKey(Object k) {
		if (Md5Key==null) {
			AppKey = utilsSvc.getConf("app.key");
			Md5Key = DigestUtils.md5Hex(AppKey);
		}
		return AppKey.equals(k)||Md5Key.equals(k);
	}
	public boolean thirdLogin(HttpServletRequest req,HttpServletResponse rsp,Map<String,String> cookies) {
		if(cookies.containsKey("userId") && cookies.containsKey("bindId")){
		}
		return true;
	}
	public boolean isSecretKey(HttpServletRequest req) {
		Map<String,Object> map = new HashMap<String,Object>();
		String jsonStr = req.getParameter("jsonstr");
		// k may be the app key, absent (then it is read from a plain JSON body), or a key whose
		// JSON body arrives encrypted.
		Object k = req.getParameter("k");
		if (checkAppKey(k)) {
			if (jsonStr==null) return true;
			return setAttr(req,utilsSvc.json2Map(jsonStr), k);
		}else{
			if (k==null) {
				map = utilsSvc.json2Map(jsonStr);
				k=map.get("k");
				if (checkAppKey(k)) return setAttr(req, map, k);
				if (k==null) return false;
				// For a key other than the app key, Redis must map "k."+k to the body's ticket and
				// "a."+ticket back to k, binding key and ticket in both directions.
				String bodyTicket = redisSvc.get("k."+k);
				if (bodyTicket==null||!bodyTicket.equals(map.get("ticket"))) return false;
				String bodyCertKey = redisSvc.get("a."+bodyTicket);
				if (bodyCertKey==null||!k.equals(bodyCertKey)) return false;
				return setAttr(req, map, k);
			}
			String ticket = redisSvc.get("k."+k);
			if (ticket==null) return false;
			// The decryption key is the stored ticket followed by k.
			String cert = ticket+k;
			jsonStr = Digest.decrypt(jsonStr, cert);
			map = utilsSvc.json2Map(jsonStr);
			if (!ticket.equals(map.get("ticket"))) return false;
			String certKey = redisSvc.get("a."+ticket);
			if (certKey==null||!k.equals(certKey)) return false;
			return setAttr(req, map, certKey);
		}

	}
	private boolean setAttr(HttpServletRequest req,Object obj,Object certStr) {
		req.setAttribute("json", obj);
		req.setAttribute("certId", certStr);	
		return true;
	}
	public boolean authAccess(HttpServletRequest req,HttpServletResponse rsp,Map<String,String> cookies) throws Exception {
		String cert = cookies.get("certId");
		// The userId cookie is encrypted with the certId cookie value, so both cookies are needed
		// to find the user hash.
		String userId = Digest.decrypt(cookies.get("userId"),cert);
		Map<String, String> map = redisSvc.hmget("u."+userId);
		if (map==null||!map.containsKey("userDuty")) return false;	
		String appCode = utilsSvc.getConf("app.code");
		Map<String,Object> tmp = utilsSvc.json2Map(map.get("userDuty"));
		if (tmp==null||!tmp.containsKey(appCode)) return false;
		String uri = utilsSvc.getRequestURI(req);
		String args = utilsSvc.getValid(uri);
		LOG.info("-> authAccess..."+uri+ tmp.toString());
		tmp = utilsSvc.decryptParams(req, userId, cert);
		// The URI's rule string is split on semicolons into the parameters to check; an empty rule
		// skips validation.
		if (args.length()>0&&!utilsSvc.availParams(tmp, args.split(";"))) return invalidResult(rsp,"2");
		return true;
	}

	/**
	 * Returns false after writing the error body, so a caller can return its result directly.
	 */
	public boolean invalidResult(HttpServletResponse rsp,String status) throws Exception {
		rsp.setContentType("application/json;charset=UTF-8");
		rsp.setCharacterEncoding("UTF-8");
		PrintWriter out = rsp.getWriter();
		out.write(utilsSvc.obj2Str(utilsSvc.result(status)));
		out.flush();
        out.close();
		return false;
	}

}
