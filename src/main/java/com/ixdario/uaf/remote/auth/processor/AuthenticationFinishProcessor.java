/*
 * Validates a UAF authentication response and hands its authenticator extensions to a service
 * plugin. processAuthentication first loads facet IDs for the app and validates the final
 * challenge. It then checks replay, extensions and TLS data, and reads the user and policy names
 * from the echoed server data. The response must carry a registration entry, and the policy found
 * for authType, appid and transType must accept that entry's AAID. Each extension's data is
 * Base64-decoded into AuthServiceData and passed to the plugin chosen by AAID and authType, and
 * plugin failures surface as AuthenticationFailedException.
 */
package com.ixdario.uaf.remote.auth.processor;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.ProtocolProcessorBase;
import com.ixdario.uaf.protocol.v1.processor.exception.AuthenticationFailedException;
import com.ixdario.uaf.protocol.v1.processor.exception.PolicyNotFoundException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationResponse;
import com.ixdario.uaf.protocol.v1.schema.AuthenticatorRegistration;
import com.ixdario.uaf.protocol.v1.schema.Extension;
import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.ixdario.uaf.protocol.v1.schema.ServerData;
import com.ixdario.uaf.remote.plugin.AuthServicePluginManager;
import com.ixdario.uaf.remote.authentication.response.AuthFinalChallengeValidator;
import com.ixdario.uas.plugin.authservice.AuthServiceData;
import com.ixdario.uas.plugin.exception.PluginException;
import com.ixdario.util.Convert;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
* 身份验证完成处理器
* 处理验证完成后的 认证响应信息(AuthenticationResponse)，解析和校验认证响应 
*/

public class AuthenticationFinishProcessor extends ProtocolProcessorBase {
	/** Field logger */
	private static final Logger logger = LogManager.getLogger(
			AuthenticationFinishProcessor.class);
	/** Field pluginManager */
	// 服务插件
	AuthServicePluginManager pluginManager;
	/**
	 * 设置服务插件
	 * Method setServiceManager.
	 * @param serviceManager AuthServicePluginManager
	 */
	@Inject
	public void setServiceManager(AuthServicePluginManager serviceManager) {
		// Guice calls this setter after construction, so pluginManager stays null until injection
		// has run; processAuthentication needs it at its last step.
		this.pluginManager = serviceManager;
	}
	
	/**
	 * 处理 身份验证响应信息(AuthenticationResponse)
	 * 解析 服务端质询/响应， 用服务插件(AuthServicePlugin)验证 认证请求信息
	 */
	@SneakyThrows
	public void processAuthentication(AuthenticationResponse response, String appid, 
			String authType, String userName, String transType) {
		logger.info("UAPIDAuthFinishProcessor" +
                " Validating authentication response");
		// 解析 FcIds
		loadFacetIds(appid);
		// 验证第二质询
		new AuthFinalChallengeValidator(serverConfig, Constants.Operation.REG, appid)
				.validate(response);
		// 解析 响应中 服务端数据
		ServerData serverData = response.getOperationHeader().getServerData();
		// 检查是否存在 重放攻击
		checkReplayAttack(serverData);
		// 检查 扩展
		checkExtensions(response.getOperationHeader().getExtensions());
		// 检查 tls数据
		checkTlsData(response.getFinalChallengeParams().getTLSData());
		// 解析 用户名 和 策略名
		String userAliasName = serverData.getUserName();
		// Both names come from the server data returned in the response and are used here only in
		// log lines and in the failure message.
		String policyName = serverData.getPolicyName();
		logger.info("Auth Response userAliasName[{}], policyname[{}]",
				userAliasName, policyName);
		// 解析 认证注册信息
		AuthenticatorRegistration authenticatorRegistration =
				response.getAuthentication();
		// 没有注册信息
		if (null == authenticatorRegistration) {
			// 记录错误并抛出认证失败异常
			failAuthentication("No AuthenticatorRegistration found in the registration"
							+ " response for user[" + userAliasName + "], policy["
							+ policyName + "].");
		}
		// 获取 验证注册着 aaid
		String aaid = authenticatorRegistration.getAaid();
		// 获取 验证策略
		Policy policy = policyManager.findPolicy(authType, appid, transType);
		// The policy is logged as JSON before the null check, so a missing policy is logged as the
		// JSON text for null.
		logger.info("Policy:" + UAFSchemaBuilder.getGson().toJson(policy));
		// 策略为空，或 aaid不符合策略规范
		if (policy == null || !isAaidAccepted(policy, aaid)) {
			// The logged name is built as POLICY_<appid>_<authType>, so appid app1 and authType fp
			// give POLICY_app1_fp; the same exception covers a missing policy and a policy that
			// does not accept the AAID.
			logger.error("Requested policy {} is not available on server",
					"POLICY_" + appid + "_" + authType);
			throw new PolicyNotFoundException(UAFErrorCode.BIZ_POLICY_NOT_FOUND);
		}
		// 认证服务数据
		List<AuthServiceData> authServiceDataList = new ArrayList<>();
		// 解析 注册扩展
		for (Extension extension : authenticatorRegistration.getExtensions()) {
			// One AuthServiceData is built per registration extension in response order, keeping
			// the extension ID and the Base64-decoded bytes of its data.
			AuthServiceData authServiceData = new AuthServiceData();
			authServiceData.setId(extension.getId());
			authServiceData.setContent(Convert.fromBase64(extension.getData()));
			authServiceDataList.add(authServiceData);
		}

		// The plugin is picked by the registration's AAID and the given authType, and any
		// PluginException it throws is rethrown as AuthenticationFailedException with the plugin's
		// message.
		try {
			// 服务插件 验证 认证请求信息
			pluginManager.getServicePlugin(aaid, authType)
					.authenticate(null, authServiceDataList);
		} catch (PluginException e) {
			logger.error(e.getErrorMsg());
			throw new AuthenticationFailedException(e.getErrorMsg());
		}

	}
	/**
	 * 记录错误并抛出认证失败异常
	 * @param message String
	 * @exception AuthenticationFailedException 认证失败异常
	 */
	protected void failAuthentication(String message) {
		// This method always throws after logging, so a call ends the caller's flow;
		// processAuthentication relies on this so it never reads a null registration afterwards.
		logger.error(message);
		throw new AuthenticationFailedException(message);
	}
}
