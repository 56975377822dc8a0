/*
 * Builds the single UAF registration request returned to a client, with an optional plugin
 * pre-authentication step first. createRegistrationRequests looks up the policy by authType, appID
 * and transType and fails with PolicyNotFoundException when none exists. If matching criteria are
 * found, applyPreauthData asks the service plugin for the first AAID in those criteria to
 * pre-authenticate. It stores the plugin's output on the criteria as Base64 extensions. A fresh
 * 32-byte challenge is then placed both in the header's server data and in the request's
 * challenge, together with the policy and user name.
 */
package com.ixdario.uaf.remote.auth.processor;

import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.ProtocolProcessorBase;
import com.ixdario.uaf.protocol.v1.processor.exception.AuthenticationFailedException;
import com.ixdario.uaf.protocol.v1.processor.exception.PolicyNotFoundException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AAID;
import com.ixdario.uaf.protocol.v1.schema.Extension;
import com.ixdario.uaf.protocol.v1.schema.MatchCriteria;
import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.ixdario.uaf.protocol.v1.schema.RegistrationRequest;
import com.ixdario.uaf.remote.plugin.AuthServicePluginManager;
import com.ixdario.uas.plugin.authservice.AuthServiceData;
import com.ixdario.uas.plugin.authservice.AuthServicePlugin;
import com.ixdario.uas.plugin.exception.PluginException;
import com.ixdario.util.Convert;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
* 注册请求处理器
* 创建申请注册请求(RegistactionRequest)
*/

public class PluginRegistrationRequestProcessor extends ProtocolProcessorBase {
	/** Field logger */
	private static final Logger logger = LogManager.getLogger(
			PluginRegistrationRequestProcessor.class);
	
	/** Field pluginManager */
	// 服务插件
	AuthServicePluginManager pluginManager;
	
	/**
	 * 设置 服务插件
	 * Method setServiceManager.
	 * @param serviceManager 服务插件管理 AuthServicePluginManager
	 */
	@Inject
	public void setServiceManager(AuthServicePluginManager serviceManager) {
		// Guice sets this through method injection; applyPreauthData uses it to find the service
		// plugin, so it must be set before any request is created.
		this.pluginManager = serviceManager;
	}
	
	/**
	 * 创建注册请求(RegistrationRequest)
	 * 注册请求包含 服务数据(ServerData)，质询(Challenge)，注册策略(Policy)
	 * @param userName String 用户名
	 * @param appID String
	 * @param authType String 认证类型
	 * @param transType String
	 * @return List<RegistrationRequest> 注册请求列表
	 */
	@SneakyThrows
	public List<RegistrationRequest> createRegistrationRequests(String userName, 
			String appID, String authType, String transType) {
		// The code below reads the header, server data and challenge of this injected instance
		// without null checks, so it relies on the injector to supply them.
		RegistrationRequest regRequest = 
				GuiceUtil.getProcessorInjector().getInstance(RegistrationRequest.class);
		byte[] challenge;
		Policy policy = policyManager.findPolicy(authType, appID, transType);
		logger.info("Policy:" + UAFSchemaBuilder.getGson().toJson(policy));
		// 策略为空
		if (null == policy) {
			// The logged name is POLICY_<appID>_<authType>, and the exception stops the request
			// before any challenge is generated.
			logger.error("Requested policy {} is not available on server",
					"POLICY_" + appID + "_" + authType);
			throw new PolicyNotFoundException(UAFErrorCode.BIZ_POLICY_NOT_FOUND);
		}
		// 查找匹配的策略规范
		MatchCriteria mc = findMatchingCriteria(policy);
		// When no matching criteria are found, the pre-authentication step is skipped entirely.
		if (null != mc) {
			// apply Preauth Data
			applyPreauthData(mc, authType, null);
		}
		// 随机质询
		challenge = generateRandomBytes(32);
		// The same 32-byte array goes into the server data here and into the request challenge
		// below, so both carry identical bytes; the server data also records the policy name and
		// user name.
		regRequest.getHeader().getServerData().withChallenge(challenge)
				.withPolicyName(policy.getPolicyName()).withUserName(userName);
		// 设置app id
		regRequest.getHeader().setApplicationID(getServerConfig().getApplicationId(appID));

		regRequest.getChallenge().setChallenge(challenge);
		regRequest.setPolicy(policy);
		regRequest.setUsername(userName);

		// replaceAppId runs only for appIDs the server config marks as having a placeholder, and
		// only after every field is filled in.
		if (serverConfig.hasAppIdPlaceholder(appID)) {
			replaceAppId(regRequest, appID);
		}
		// The returned list always holds exactly one request.
		List<RegistrationRequest> rv = new ArrayList<RegistrationRequest>();
		rv.add(regRequest);
		// 注册请求 在列表中
		return rv;
	}
	/**
	 * 预支验证数据
	 * Method applyPreauthData.
	 * @param mc MatchCriteria 验证规范
	 * @param authType String 认证类型
	 * @param preauthInput String 预支验证输入
	 */
	public void applyPreauthData(MatchCriteria mc, String authType,
			String preauthInput) {
		// authenticator的AAID
		String aaid = null;
		// Only the first AAID in the criteria selects the plugin, and an empty AAID list makes
		// get(0) throw IndexOutOfBoundsException.
		aaid = mc.getAAID().get(0).toString();
		// 验证服务插件
		AuthServicePlugin authServicePlugin = null;
		// 预支验证 输出流
		List<AuthServiceData> preauthOutput = null;
		try {
			authServicePlugin = 
					pluginManager.getServicePlugin(aaid, authType);

			logger.info("ServicePlugin preauthenticate begin");

			// preauthInput is passed through unchanged, and createRegistrationRequests always
			// passes null here.
			preauthOutput = authServicePlugin.preauthenticate(preauthInput);

			logger.info("ServicePlugin preauthenticate end");
			// A null or empty output leaves the criteria's extensions as they were; otherwise the
			// whole extension list is replaced, not appended to.
			if ((null != preauthOutput) && (preauthOutput.size() > 0)) {
				List<Extension> exts = new ArrayList<Extension>();
				for (AuthServiceData authServiceData : preauthOutput) {
					Extension extension = new Extension();
					extension.setId(authServiceData.getId());
					// The plugin's binary content is Base64-encoded into the extension data, the
					// reverse of the decoding done when an authentication response is processed.
					extension.setData(Convert.toBase64(authServiceData
							.getContent()));
					exts.add(extension);
				}
				mc.setExtensions(exts);
			}

		} catch (PluginException e) {
			// A plugin failure is logged and rethrown as AuthenticationFailedException with the
			// plugin's message, so request creation aborts.
			logger.error(e.getErrorMsg());
			throw new AuthenticationFailedException(e.getErrorMsg());
		}
	}
}
