/*
 * Demonstration program that starts the Spring context, stores a login token through RedisService
 * and checks it. It then sends a mock POST carrying the configured app key to
 * ThirdService.isSecretKey and prints the json attribute that call sets on the request.
 */
package cn.ps1.aolai;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;

import cn.ps1.aolai.service.RedisService;
import cn.ps1.aolai.service.ThirdService;
import cn.ps1.aolai.service.UtilsService;

public class Example {
	public static void main(String[] args) {
		// try-with-resources closes the context, which shuts down its beans when the demo ends.
		try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(AolaiConfig.class)) {
			RedisService redisSvc = ctx.getBean(RedisService.class);
			Map<String,String> login = new HashMap<String,String>();
			login.put("userId", "demo");
			login.put("token", "token-1");
			login.put("certId", "cert-1");
			redisSvc.setToken(login);
			System.out.println("checkToken: " + redisSvc.checkToken(login));

			MockHttpServletRequest req = new MockHttpServletRequest("POST", "/user/info");
			req.setParameter("k", ctx.getBean(UtilsService.class).getConf("app.key"));
			req.setParameter("jsonstr", "{\"userName\":\"demo\"}");
			System.out.println("isSecretKey: " + ctx.getBean(ThirdService.class).isSecretKey(req));
			System.out.println("json: " + req.getAttribute("json"));
		}
	}
}
