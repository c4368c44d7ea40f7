/*
 * JUnit tests for ThirdService against the AolaiConfig context and a live Redis. isSecretKey must
 * accept the app key, its MD5 hex, or a third-party key whose ticket is found in Redis. authAccess
 * must check the decrypted parameters and the user's duty for the app code. The local encrypt
 * mirrors Digest.decrypt so that the tests can build request bodies.
 */
package cn.ps1.aolai.service;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

import cn.ps1.aolai.AolaiConfig;

@RunWith(SpringRunner.class)
@ContextConfiguration(classes = AolaiConfig.class)
public class ThirdServiceTest {
	@Autowired
	private ThirdService thirdSvc;
	@Autowired
	private RedisService redisSvc;
	@Autowired
	private UtilsService utilsSvc;

	/**
	 * Inverse of Digest.decrypt: AES/ECB/PKCS5Padding under the MD5 of key, then Base64.
	 */
	private static String encrypt(String text, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DigestUtils.md5(key), "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	private MockHttpServletRequest request(String k, String jsonStr) {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/app/user/info");
		// Setting the context path lets UtilsService.getRequestURI strip /app, which leaves
		// /user/info.
		req.setContextPath("/app");
		if (k != null) req.setParameter("k", k);
		req.setParameter("jsonstr", jsonStr);
		return req;
	}

	@Test
	public void isSecretKey() throws Exception {
		String appKey = utilsSvc.getConf("app.key");
		MockHttpServletRequest req = request(appKey, "{\"a\":\"1\"}");
		assertTrue(thirdSvc.isSecretKey(req));
		assertEquals("1", ((Map<?,?>) req.getAttribute("json")).get("a"));
		assertEquals(appKey, req.getAttribute("certId"));
		assertTrue(thirdSvc.isSecretKey(request(DigestUtils.md5Hex(appKey), "{}")));
		assertFalse(thirdSvc.isSecretKey(request("unknown", "{}")));

		// For the third-party case, k.third1 maps the key to its ticket and a.ticket1 maps it
		// back, and the body is encrypted under the ticket followed by the key, here
		// ticket1third1.
		redisSvc.set("k.third1", "ticket1", 60);
		redisSvc.set("a.ticket1", "third1", 60);
		req = request("third1", encrypt("{\"ticket\":\"ticket1\"}", "ticket1third1"));
		assertTrue(thirdSvc.isSecretKey(req));
		assertEquals("third1", req.getAttribute("certId"));
		// The right key is rejected when the ticket inside the body differs from the stored one.
		assertFalse(thirdSvc.isSecretKey(request("third1", encrypt("{\"ticket\":\"ticket2\"}", "ticket1third1"))));
		// With no k parameter, the key and the ticket are read from a plain JSON body and
		// accepted.
		assertTrue(thirdSvc.isSecretKey(request(null, "{\"k\":\"third1\",\"ticket\":\"ticket1\"}")));
	}

	@Test
	public void authAccessAndInvalidResult() throws Exception {
		Map<String,String> cookies = new HashMap<String,String>();
		cookies.put("certId", "cert9");
		// The userId cookie carries the user id encrypted under the certId value.
		cookies.put("userId", encrypt("user9", "cert9"));
		redisSvc.hset("u.user9", "userDuty", "{\"" + utilsSvc.getConf("app.code") + "\":\"1\"}", 60);
		MockHttpServletResponse rsp = new MockHttpServletResponse();
		String full = encrypt("{\"userName\":\"n\",\"userMail\":\"m\"}", "cert9");
		assertTrue(thirdSvc.authAccess(request(null, full), rsp, cookies));

		String lacking = encrypt("{\"userName\":\"n\",\"userMail\":\"\"}", "cert9");
		assertFalse(thirdSvc.authAccess(request(null, lacking), rsp, cookies));
		// An empty userMail is answered with status 2 written to the response.
		assertEquals("{\"status\":\"2\"}", rsp.getContentAsString());

		// Duty JSON without the app.code key denies access.
		redisSvc.hset("u.user9", "userDuty", "{\"other\":\"1\"}", 60);
		assertFalse(thirdSvc.authAccess(request(null, full), new MockHttpServletResponse(), cookies));
	}
}
