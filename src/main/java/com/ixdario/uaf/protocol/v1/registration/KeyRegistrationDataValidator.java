/*
 * Verifies the key registration data of a registration assertion against the authenticator
 * metadata: AAID, registration mode, public key format, signature algorithm and the hash of the
 * final challenge. Guice injects a CryptoEngine from the constructor, and it hashes the challenge
 * for non-certificate auth types. Each failure logs and throws RegistrationException carrying both
 * the error code and the message. The authenticator version and the registration counter only
 * produce log lines.
 */
package com.ixdario.uaf.protocol.v1.registration;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.crypto.CryptoEngine;
import com.ixdario.uaf.crypto.sm.SM3Utils;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AuthenticatorSpec;
import com.ixdario.uaf.protocol.v1.schema.KeyRegistrationData;
import com.ixdario.uaf.protocol.v1.validation.Validator;
import com.ixdario.util.Convert;
import com.ixdario.util.TextUtil;
import com.google.inject.Inject;

import java.util.Arrays;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeyRegistrationDataValidator implements Validator<KeyRegistrationData> {
	private static final Logger logger = LogManager.getLogger(KeyRegistrationDataValidator.class);

	private AuthenticatorSpec authenticatorSpec;
	private String finalChallenge;

	private CryptoEngine cryptoEngine;

	@Inject
	public void setCryptoEngine(CryptoEngine cryptoEngine) {
		this.cryptoEngine = cryptoEngine;
	}

	public KeyRegistrationDataValidator(AuthenticatorSpec authenticatorSpec, String finalChallenge) {
		super();
		this.authenticatorSpec = authenticatorSpec;
        this.finalChallenge = finalChallenge;
        // Injection runs after the fields are set. The crypto engine must be present before
        // validate reaches the non-certificate hash branch.
        GuiceUtil.getProcessorInjector().injectMembers(this);
	}

	@Override
	public void validate(KeyRegistrationData keyRegistrationData) {
		String authenticatorAAID = authenticatorSpec.getAAID().format();
		String krdAAID = keyRegistrationData.getAAID();
		/* check whether AAID matches in KRD or not */
		if (krdAAID == null || !authenticatorAAID.equals(krdAAID)) {
			failValidation("AAID value in KRD[" + krdAAID + "] doesn't matches with the value in spec[" + authenticatorAAID + "]",
					UAFErrorCode.PROTOCOL_AAID_VALIDATION_FAILED);
		}

        if (keyRegistrationData.getAuthenticatorVersion() < this.authenticatorSpec.getAuthenticatorVersion()) {
            String msg = "Authenticator[" + krdAAID + "] version should be greater than or equal to ["
                    + this.authenticatorSpec.getAuthenticatorVersion() + "].";
            logger.warn(msg);
        }

		/* check reg mode */
		int regMode = keyRegistrationData.getAuthenticatonMode();
		// Registration data must carry the registration mode value. Any other mode is rejected.
		if (regMode != Constants.AuthenticationMode.REG_MODE.getValue()) {
			failValidation("Value of authentication mode for registration should be [0x01]",
					UAFErrorCode.PROTOCOL_AUTHENTICATION_MODE_INVALID);
		}

		int keyFormatTmp = keyRegistrationData.getKeyFormat();
		if (keyFormatTmp != authenticatorSpec.getKeyFormat()) {
			failValidation("Authenticator public key format is invalid[" + keyFormatTmp + "]",
					UAFErrorCode.PROTOCOL_KEY_FORMAT_NOT_FOUND);
		}
		// This algorithm also chooses the hash suite below.
		int algorithmTmp = keyRegistrationData.getSignAlgorithm();
		if (algorithmTmp != authenticatorSpec.getAlgorithm()) {
			failValidation("Authenticator AlgoSuit is invalid[" + algorithmTmp + "]",
					UAFErrorCode.PROTOCOL_ALGORITHM_NOT_FOUND);
		}
		// A zero counter is accepted and only logged. No stored counter is compared here.
		if (keyRegistrationData.getRegisterCounter() == 0) {
			logger.info("Reg counter is not supported by Authenticator with AAID["
					+ authenticatorSpec.getAAID() + "]");
		}
		try {
			byte bFinalChallenge[] = null;
            // Certificate-based auth types hash with SM3, others with the authenticator's algorithm
            if (TextUtil.isNotBlank(authenticatorSpec.getAuthType()) && authenticatorSpec.getAuthType()
                    .compareTo(Constants.AuthType.CERT_FINGERPRINT.getAuthType()) >= 0) {
                bFinalChallenge = SM3Utils.doSM3Hash(Convert.toUtf8(finalChallenge));
            } else {
                bFinalChallenge = cryptoEngine.getAuthAlgorithmSuite(algorithmTmp)
                        .hash(Convert.toUtf8(finalChallenge));
            }
			byte[] bkRegFCP = keyRegistrationData.getHashedFinalChallenge();
			if (!Arrays.equals(bkRegFCP, bFinalChallenge)) {
				failValidation("Failed to validate the FCP hash for Reg response.", UAFErrorCode.PROTOCOL_FCP_HASH_VALIDATION_FAILED);
			}
		} catch (Exception e) {
			// This catch also receives the exception thrown by the mismatch check above. Both
			// paths report the same code and message, so the caller sees the same result either
			// way.
			failValidation("Failed to validate the FCP hash for Reg response.", UAFErrorCode.PROTOCOL_FCP_HASH_VALIDATION_FAILED);
		}
	}

	/**
	 * Unlike the authentication validators, this passes the message into the exception as well as
	 * logging it.
	 */
	@SneakyThrows
	void failValidation(String message, UAFErrorCode errorCode) {
		logger.error(message);
		throw new RegistrationException(errorCode, message);
	}
}
