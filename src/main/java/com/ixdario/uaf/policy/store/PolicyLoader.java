/*
 * Loads all policies when Guice injects this object, preferring a JSON copy held in the challenge
 * store under uaf.policy.json and otherwise reading them from the database and writing that JSON
 * back to the store. Either way the JSON is parsed through PolicyMapAdapter into the policyMap
 * field, which validate and findPolicy later read. findPolicy throws a NullPointerException while
 * policyMap is null.
 */
package com.ixdario.uaf.policy.store;

import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.challenge.store.ChallengeStoreException;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.PolicyJson;
import com.ixdario.uaf.common.UAFRuntimeException;
import com.ixdario.uaf.common.service.challengestore.UAFChallengeStoreServiceProvider;
import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.policy.PolicyProvider;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.ixdario.uaf.protocol.v1.validation.PolicyValidationException;
import com.ixdario.uaf.protocol.v1.validation.PolicyValidator;
import com.ixdario.util.TextUtil;
import com.ixdario.util.support.JdbcCloser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map.Entry;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PolicyLoader implements PolicyProvider{
	
	private static final Logger logger = LogManager.getLogger(PolicyLoader.class);
	private PolicyMap policyMap = null;
	private ChallengeStore challengeStore=null;
	/**
	 * Guice calls this method after constructing the object, so loading happens during injection
	 * and a UAFRuntimeException thrown here fails that injection.
	 */
	@Inject
	private void loadPolicies(){
		String policyString = null;
		HashMap<String, String> policyData = new HashMap<String, String>();
		Injector guice = GuiceUtil.getProcessorInjector();
		UAFChallengeStoreServiceProvider instance = guice
				.getInstance(UAFChallengeStoreServiceProvider.class);
		// Any failure reading the cache, including obtaining the store, is only logged and leaves
		// policyString null, which sends control to the database path below.
		try {
						
				challengeStore = instance.get();
				policyString = challengeStore.getvalue("uaf.policy.json");
				logger.info("Loading policies from cache[{}]", policyString);
				if (!TextUtil.isBlank(policyString)){
					policyData.put("policy.json", policyString);
					if (policyData != null) {
						policyString = policyData.get("policy.json");
					}
				}
			} catch (ChallengeStoreException e) {
				logger.error("Failed to read the  policy.json data from the cache. ", e);
	
			}catch (Exception e) {
				logger.error(e);
			}
		Connection conn = null;
		// Only a null string triggers the database load; a blank value read from the cache skips
		// it and goes straight to the parser.
		if (policyString==null) {
			Gson gson = null;
			try {
				HashMap<String, PolicyJson> map = new HashMap<String, PolicyJson>();
				conn = DbConnections.getConnectionWithAutoCommit(true);
				map = ProcessorProvider.createConfigDao(conn).getPolicies();
				gson = new Gson();
				// The DAO map is serialized to a JSON string, so both sources feed the same
				// parsing step below.
				policyString = gson.toJson(map);
				logger.info("policy[{}] value",policyString);
				// With no cache store (its lookup failed above) the database result is used uncached.
				if(!TextUtil.isBlank(policyString) && challengeStore != null){
					challengeStore.putString("uaf.policy.json",policyString);
				}
						
			} catch (SQLException e) {
				logger.error("Failed to access the policy data from db ", e);
				throw new UAFRuntimeException("Failed to load policy", e);
	
			} catch (ChallengeStoreException e) {
				logger.error("Failed to write the policy.json data into cache.", e);
				throw new UAFRuntimeException("Failed to load policy", e);
	
			} catch (DbProcessorException e) {
				logger.error(e);
				throw new UAFRuntimeException("Failed to load policy", e);
	
			} catch (Exception e) {
				logger.error(e);
				throw new UAFRuntimeException("Failed to load policy", e);
			} finally {
				// Runs on every exit, including the rethrows above, so closeConnection is reached
				// even when loading fails.
				JdbcCloser.closeConnection(conn);
			}
		}
		try {
			
			// The adapter makes each top-level key the policy's name, while Policy values use
			// whatever adapters the schema builder already carries.
			GsonBuilder gsonBuilder = UAFSchemaBuilder.getBuilder();
			gsonBuilder.registerTypeAdapter(PolicyMap.class,
					new PolicyMapAdapter());
			Gson gson = gsonBuilder.create();
			logger.info("policyString:" + policyString);
			// Gson returns null for an empty string, which leaves policyMap null instead of
			// throwing.
			PolicyMap policyMap = gson.fromJson(policyString,
					PolicyMap.class);
			logger.info("JSONPolicyStore:" + gson.toJson(policyMap));
			
			this.policyMap = policyMap;

		} catch (Exception e) {
			logger.error("Failed to deserialize policy JSON content", e);
			throw new UAFRuntimeException(
					"Failed to deserialize policy JSON content", e);
		}
		
		logger.info("Successfully loaded the policies.");
	}

    @Override
	@SneakyThrows
	public void validate() {
		if (policyMap != null) {
			for (Policy policy : policyMap.getPolicies().values()) {
					try {
						logger.info(
								"Validate the following policy[{}] ",
								policy.getPolicyName());
						PolicyValidator policyValidator = GuiceUtil.getProcessorInjector().getInstance(PolicyValidator.class);
						policyValidator.validate(policy);
					} catch (Exception e) {
						logger.error(
								"Policy validation failed for policy[{}]",
								policy.getPolicyName(), e);
						throw new PolicyValidationException(
								UAFErrorCode.PROTOCOL_POLICY_VALIDATION_FAILED);
					}
				}
		}
	}


	@Override
	public Policy findPolicy(String policyName, String scope, String version) {
		// A non-empty version selects one exact key, e.g. scope S, name reg, version 2 gives
		// POLICY_S_reg_2; a missing key returns null.
		if (null != version && !"".equals(version)) {
			String key = "POLICY_" + scope + "_"
					+ policyName + "_" + version;
			return policyMap.getPolicy(key);
		} else {
			// With no version, the highest version of this name wins: "POLICY_S_reg_" matches
			// "POLICY_S_reg_1" and "POLICY_S_reg_2" (giving _2), but not "POLICY_S_register_1".
			String key = "POLICY_" + scope + "_"
					+ policyName + "_";

			Entry<String, Policy> found = null;
			for (Entry<String, Policy> policy : policyMap.getPolicies().entrySet()) {
				if (policy.getKey().startsWith(key)
						&& (found == null || policy.getKey().compareTo(found.getKey()) > 0)) {
					found = policy;
				}
			}
			if (found != null) {
				return found.getValue();
			}
		}
		return null;
	}

}
