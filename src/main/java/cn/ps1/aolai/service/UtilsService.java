/*
 * Loads config.properties from the classpath root once, at construction, and answers key lookups
 * from it, including per-URI validation arguments stored under keys that begin with valid. It
 * converts JSON to maps and back with one shared Jackson mapper. It also decrypts the jsonstr
 * request parameter through Digest and adds the caller's userId to the result.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.Digest;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

@Service
public class UtilsService {
	private static Logger LOG = LoggerFactory.getLogger(UtilsService.class);
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private final Properties conf = new Properties();

	public UtilsService() throws IOException {
		// getResourceAsStream returns null when the file is absent, and Properties.load then
		// throws, so the bean cannot be created without config.properties.
		try (InputStream in = UtilsService.class.getResourceAsStream("/config.properties")) {
			conf.load(in);
		}
	}

	public String getConf(String key) {
		return conf.getProperty(key);
	}

	public Map<String,Object> json2Map(String str) {
		Map<String,Object> map = null;
		try {
			map = MAPPER.readValue(str, new TypeReference<Map<String,Object>>(){});
		} catch (Exception e) {
			LOG.debug("-> json2Map..."+e.getMessage());
		}
		// A parse failure and a JSON null both give an empty mutable map, so callers such as
		// decryptParams can still put into it.
		return map==null ? new HashMap<String,Object>() : map;
	}

	public String obj2Str(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (Exception e) {
			LOG.error(e.getMessage());
			return null;
		}
	}

	public Map<String,String> result(String status) {
		Map<String,String> map = new HashMap<String,String>();
		map.put("status", status);
		return map;
	}

	public String getRequestURI(HttpServletRequest req) {
		// Strips the context path, so /app/user/info under context /app gives /user/info.
		return req.getRequestURI().substring(req.getContextPath().length());
	}

	public String getValid(String uri) {
		String args = getConf("valid"+uri);
		return args==null ? "" : args;
	}

	public Map<String,Object> decryptParams(HttpServletRequest req, String userId, String cert) {
		Map<String,Object> map = json2Map(Digest.decrypt(req.getParameter("jsonstr"), cert));
		map.put("userId", userId);
		return map;
	}

	public boolean availParams(Map<String,Object> map, String[] keys) {
		for (String key : keys) {
			Object val = map.get(key);
			if (val==null||val.toString().isEmpty()) return false;
		}
		return true;
	}
}
