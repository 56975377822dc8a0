package com.ixdario.uaf.dao.authenticator;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.service.challengestore.UAFChallengeStoreServiceProvider;
import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AAID;
import com.ixdario.uaf.protocol.v1.schema.AuthenticatorSpec;
import com.ixdario.util.CryUtil;
import com.ixdario.util.support.JdbcCloser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * This Class CachedAuthenticatorSpecStore need to finish the storage interface
 * of {@link AuthenticatorSpec} data. This class using new Cache mechanism, load from Database
 * at first, then using Cache to get improve performance
 *
 */

public class CachedAuthenticatorSpecStore implements AuthenticatorSpecStore {
	private static final Logger logger = LogManager.getLogger(CachedAuthenticatorSpecStore.class);

	private Connection connection;

	/**
	 * This string need to be used by methods:getSpecByAaid( String)
	 */
	private static final String WHERE_AAID_CLAUSE = " where aaid=? and status=" + Constants.AuthenticatorSpecStatus.ACTIVE.getStatus();


	/**
	 * This string need to be used by methods:getSpecById( String)
	 */
	private static final String WHERE_METADATA_ID_CLAUSE = " where metadata_id=? and status=" + Constants.AuthenticatorSpecStatus.ACTIVE.getStatus();


	/** This string need to be used by methods:getAllSpecs() */
	private static final String WHERE_ACTIVE_CLAUSE = " where  status=" + Constants.AuthenticatorSpecStatus.ACTIVE.getStatus();


	/**
	 * Constructor based on a live DB connection to serve data requests
	 *
	 * @param connection
	 */
	@AssistedInject
	public CachedAuthenticatorSpecStore(@Assisted Connection connection) {
		this.connection = connection;
	}

	/**
	 * This constructor leaves the connection null, so only the assisted constructor supports the
	 * database fallbacks.
	 */
	public CachedAuthenticatorSpecStore() {

	}

	@SneakyThrows
	public List<AuthenticatorSpec> getAllSpecs() {
		// Get from Cache first
		List<AuthenticatorSpec> specList = loadAllSpecsFromCache();
		// An empty cached set counts as a miss, so the database is queried on every call while no
		// active spec exists.
		if (null != specList && !specList.isEmpty()) {
			return specList;
		}
		String sql = "SELECT "
				+ "metadata_id, aaid, description,auth_version,json_data,status , auth_type "
				+ "FROM t_auth_metadata " + WHERE_ACTIVE_CLAUSE;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		List<String> cacheList = null;
		try {
			specList = new ArrayList<AuthenticatorSpec>();
			stmt = connection.prepareStatement(sql);
			rs = stmt.executeQuery();
			cacheList = new ArrayList<String>();
			while (rs.next()) {
				specList.add(readSpec(rs));
				// Rows whose cache form fails to build are left out of the cache list but still
				// returned in specList.
				addSpecToList( rs, cacheList);
			}
			UAFChallengeStoreServiceProvider providerInstance = GuiceUtil.getProcessorInjector().getInstance(UAFChallengeStoreServiceProvider.class);
			// This key must match the one read in loadAllSpecsFromCache. sadd only adds members;
			// members already in the set are left in place.
			// SADD needs at least one member, so an empty list is not written.
			if (!cacheList.isEmpty()) {
				providerInstance.get().sadd("uaf.challenge.store.redis.spec.list", cacheList.toArray(new String[0]));
			}

		} catch (Exception e) {
			logger.error("The following SQL statement failed to execute:\n {}", sql);
			throw new DbProcessorException(UAFErrorCode.DB_QUERY_METADATA_FAILED, e);
		} finally {
			JdbcCloser.closeResultSet(rs);
			JdbcCloser.closeStatement(stmt);
		}
		return specList;
	}

	@SneakyThrows
	public AuthenticatorSpec getSpecById(String specId) {
		AuthenticatorSpec spec = null;
		// Get from Cache first
		spec = loadSpecByIdFromCache(specId);
		if (null != spec) {
			return spec;
		}
		String sql = "SELECT "
				+ "metadata_id, aaid, description,auth_version,json_data,status , auth_type "
				+ "FROM t_auth_metadata " + WHERE_METADATA_ID_CLAUSE;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement(sql);
			stmt.setString(1, specId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				spec = readSpec(rs);
			}
			// Set to Cache
			if (null != spec) {
				// This reads the row the cursor is on, so it must run before the result set is
				// advanced or closed.
				cacheSpec(rs);
			}
		} catch (SQLException e) {
			logger.error("The following SQL statement failed to execute:\n {}", sql);
			logger.error(e);
			throw new DbProcessorException(UAFErrorCode.DB_QUERY_METADATA_FAILED, e);
		} finally {
			JdbcCloser.closeResultSet(rs);
			JdbcCloser.closeStatement(stmt);
		}

		return spec;
	}

	@SneakyThrows
	public AuthenticatorSpec getSpecByAaid(String aaid) {

		AuthenticatorSpec spec = null;
		// Get from Cache first
		spec = loadSpecByAaidFromCache(aaid);
		if (null != spec) {
			return spec;
		}

		String sql = "SELECT "
				+ "metadata_id, aaid, description, auth_version,json_data, status , auth_type "
				+ "FROM t_auth_metadata" + WHERE_AAID_CLAUSE;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement(sql);
			stmt.setString(1, aaid);
			rs = stmt.executeQuery();
			if (rs.next()) {
				spec = readSpec(rs);
			}
			if (null != spec) {
				// Set to cache
				cacheSpec(rs);
			}
		} catch (SQLException e) {
			logger.error("The following SQL statement failed to execute:\n {}", sql);
			logger.error(e);
			throw new DbProcessorException(UAFErrorCode.DB_QUERY_METADATA_FAILED, e);
		} finally {
			JdbcCloser.closeResultSet(rs);
			JdbcCloser.closeStatement(stmt);
		}
		return spec;
	}

	/**
	 * Reads the authenticator spec from the JDBC result set.
	 *
	 * @param rs
	 *            The result set to read the authenticator spec.
	 *
	 * @return The {@link AuthenticatorSpec} object read from the result set.
	 */
	@SneakyThrows
	private AuthenticatorSpec readSpec(ResultSet rs) {
		AuthenticatorSpec spec = null;
		Gson gson = UAFSchemaBuilder.getGson();
		try {
			// The raw database JSON goes through buildSpecJson here. The cache stores the already
			// built JSON, which is why the cache readers deserialize json_data directly instead of
			// rebuilding it.
			spec = gson.fromJson(buildSpecJson(rs.getString("json_data"), rs.getString("auth_type")), AuthenticatorSpec.class);
			if (spec != null) {
				spec.setID(rs.getString("metadata_id"));
				spec.setAAID(new AAID().parse(rs.getString("aaid")));
				spec.setDescription(rs.getString("description"));
				spec.setSpecStatus(Constants.AuthenticatorSpecStatus.forStatus(rs.getInt("status")));
			}
		} catch (Exception e) {
			logger.error("Failed to read AuthenticatorSpec from the database", e);
			throw new DbProcessorException(UAFErrorCode.DB_QUERY_METADATA_FAILED, e);
		}
		return spec;
	}

	/**
	 * Put the authenticator spec from the JDBC result set to central cache.
	 *
	 * @param rs
	 *            The result set to read the authenticator spec.
	 */
	@SneakyThrows
	private void cacheSpec(ResultSet rs) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			map.put("json_data", buildSpecJson(rs.getString("json_data"), rs.getString("auth_type")));
			map.put("metadata_id", rs.getString("metadata_id"));
			map.put("aaid", rs.getString("aaid"));
			map.put("description", rs.getString("description"));
			// Status is stored as a string and read back with Integer.parseInt.
			map.put("status", rs.getString("status"));

			UAFChallengeStoreServiceProvider providerInstance = GuiceUtil.getProcessorInjector().getInstance(UAFChallengeStoreServiceProvider.class);
			// One map is written under both an AAID key and a metadata id key. These prefixes must
			// match the ones built in loadSpecByAaidFromCache and loadSpecByIdFromCache.
			String key = "uaf.challenge.store.redis.spec.aaid." + rs.getString("aaid");
			providerInstance.get().putvalue(key, map);

			key = "uaf.challenge.store.redis.spec.id." + rs.getString("metadata_id");
			providerInstance.get().putvalue(key, map);
		} catch (Exception e) {
			logger.error("Failed to set AuthenticatorSpec to cache", e);
			throw new DbProcessorException(UAFErrorCode.DB_QUERY_METADATA_FAILED, e);
		}
	}

	/**
	 * Reads the authenticator spec from the cache.
	 *
	 * @param key
	 *            The cache key.
	 *
	 * @return The {@link AuthenticatorSpec} object read from the cache.
	 */
	@SneakyThrows
	private AuthenticatorSpec loadSpecFromCache(String key) {
		AuthenticatorSpec spec = null;
		Gson gson = UAFSchemaBuilder.getGson();
		try {
			UAFChallengeStoreServiceProvider providerInstance = GuiceUtil.getProcessorInjector().getInstance(UAFChallengeStoreServiceProvider.class);

			// The order of these fields must match the indices read below.
			String[] fields = { "json_data", "metadata_id", "aaid", "description", "status" };

			List<String> values = providerInstance.get().getvalue(key, fields);
			String json_data = values.get(0);
			String metadata_id = values.get(1);
			String aaid = values.get(2);
			String description = values.get(3);
			String status = values.get(4);

			// Gson returns null for null input, so a missing cache entry yields null and the
			// caller falls back to the database.
			spec = gson.fromJson(json_data, AuthenticatorSpec.class);
			if (spec != null) {
				spec.setID(metadata_id);
				spec.setAAID(new AAID().parse(aaid));
				spec.setDescription(description);
				spec.setSpecStatus(Constants.AuthenticatorSpecStatus.forStatus(Integer.parseInt(status)));
			}
		} catch (Exception e) {
			logger.error("Failed to set AuthenticatorSpec to cache", e);
			throw new DbProcessorException(UAFErrorCode.DB_QUERY_METADATA_FAILED, e);
		}
		return spec;
	}

	/**
	 * Loads the authenticator spec from cache by AAID.
	 *
	 * @param aaid
	 *            The AAID to map to.
	 *
	 * @return The {@link AuthenticatorSpec} object. Null if no cache found.
	 */
	private AuthenticatorSpec loadSpecByAaidFromCache(String aaid) {
		String key = "uaf.challenge.store.redis.spec.aaid." + aaid;
		return loadSpecFromCache(key);
	}

	/**
	 * Loads the authenticator spec from cache by specId.
	 *
	 * @param specId
	 *            The metadata id to map to.
	 *
	 * @return The {@link AuthenticatorSpec} object. Null if no cache found.
	 */
	private AuthenticatorSpec loadSpecByIdFromCache(String specId) {
		String key = "uaf.challenge.store.redis.spec.id." + specId;
		return loadSpecFromCache(key);
	}


	/**
	 * Replaces the encrypted attestation root certificates in the stored JSON
	 * with the decrypted certificate and adds it as a string property.
	 */
	@SneakyThrows
	private String buildSpecJson(String jsonData, String authType) {
		JsonParser jsonParser = new JsonParser();
		// Parsing happens outside the try, so malformed json_data propagates to the caller.
		// Failures inside the try, a certificate that does not decrypt among them, are rethrown as
		// DB_QUERY_METADATA_FAILED, so no spec is built from the half-modified object.
		JsonObject jsonObject = jsonParser.parse(jsonData).getAsJsonObject();
		try {
			JsonArray certs = jsonObject.getAsJsonArray("attestationRootCertificates");
			if(null != certs && certs.size() > 0) {
				// Only the first certificate is decrypted. The loop below discards every entry,
				// including any others.
				String encryptedCert = certs.get(0).getAsString();
				Iterator<JsonElement> iterator = certs.iterator();
				while(iterator.hasNext()) {
					iterator.next();
					iterator.remove();
				}
				String decryptedStr = CryUtil.decryptMetaData(encryptedCert);
				// decryptMetaData logs its own failure and returns null.
				if (null == decryptedStr) {
					throw new DbProcessorException(UAFErrorCode.DB_QUERY_METADATA_FAILED, "Failed to decrypt attestationRootCertificates. ");
				}
				Gson gson = new Gson();
				// Serialising the string makes it a quoted JSON literal, so the parse below yields
				// a string primitive rather than interpreting the certificate text as JSON.
				String newDecryptedStr = gson.toJson(decryptedStr);
				// The comparison is lexicographic on the strings, not numeric. Types ordering
				// before the fingerprint type get the decrypted certificate back in the array. The
				// rest keep an empty array and carry it only in attestationRootCertificatesStr.
				if(authType.compareTo(Constants.AuthType.CERT_FINGERPRINT.getAuthType()) < 0) {
					certs.add(jsonParser.parse(newDecryptedStr));
				}
				jsonObject.addProperty("attestationRootCertificatesStr", decryptedStr);
			}

		} catch (Exception e) {
			throw new DbProcessorException(UAFErrorCode.DB_QUERY_METADATA_FAILED, e);
		}
		Gson gson = new Gson();
		return gson.toJson(jsonObject);
	}


	private void addSpecToList(ResultSet rs, List<String> list) {
		Gson gson = new Gson();
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("json_data", buildSpecJson(rs.getString("json_data"), rs.getString("auth_type")));
			map.put("metadata_id", rs.getString("metadata_id"));
			map.put("aaid", rs.getString("aaid"));
			map.put("description", rs.getString("description"));
			map.put("status", rs.getString("status"));
			list.add(gson.toJson(map));
		} catch (Exception e) {

		}
	}

	/**
	 * Gets the entire list of authenticator spec from cache.
	 *
	 * @return The List of {@link AuthenticatorSpec} objects.

	 */
	private List<AuthenticatorSpec> loadAllSpecsFromCache() {
		List<AuthenticatorSpec> list = new ArrayList<AuthenticatorSpec>();
		try {
			UAFChallengeStoreServiceProvider providerInstance = GuiceUtil.getProcessorInjector().getInstance(UAFChallengeStoreServiceProvider.class);
			String key = "uaf.challenge.store.redis.spec.list";
			Set<String> set = providerInstance.get().smembers(key);
			if (null != set) {
				Gson gson = new Gson();

				for (String str : set) {
					// Every value was written as a string by addSpecToList, so the casts below
					// expect strings.
					HashMap map = gson.fromJson(str, HashMap.class);
					if (null != map) {
						String json_data = (String) map.get("json_data");
						String metadata_id = (String) map.get("metadata_id");
						String aaid = (String) map.get("aaid");
						String description = (String) map.get("description");
						String status = (String) map.get("status");
						AuthenticatorSpec spec = UAFSchemaBuilder.getGson().fromJson(json_data, AuthenticatorSpec.class);
						if (spec != null) {
							spec.setID(metadata_id);
							spec.setAAID(new AAID().parse(aaid));
							spec.setDescription(description);
							spec.setSpecStatus(Constants.AuthenticatorSpecStatus.forStatus(Integer.parseInt(status)));
							list.add(spec);
						}
					}
				}
			}
		} catch (Exception e) {

		}
		return list;
	}

}
