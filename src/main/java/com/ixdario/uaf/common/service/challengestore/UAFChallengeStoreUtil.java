package com.ixdario.uaf.common.service.challengestore;

import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.crypto.CryptoEngine;
import com.ixdario.util.Convert;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Longs;
import com.google.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Singleton
public class UAFChallengeStoreUtil {

    private static final Logger LOG = LogManager.getLogger(UAFChallengeStoreUtil.class);

    /**
     * This method will create the key for current challengeData
     * @param rk bytes combined with the time to derive the key
     * @param time time value appended to rk
     * @return a key for current challengeData
     */
    public static String createChallengeDataKey(byte[] rk, long time) {
        // Big-endian 8 bytes of time are appended to rk. For example, a 16-byte rk gives 24 bytes
        // of input.
        byte timeArray[] = Longs.toByteArray(time);
        byte [] keyInput = Bytes.concat(rk, timeArray);
        // The same rk and time always produce the same key, which put then rejects as a replay.
        String key = Convert.toBase64(GuiceUtil.getProcessorInjector().getInstance(CryptoEngine.class).getDataHashHandler().transform(keyInput));

        LOG.debug("Challenge Data Key = {}  rk:" + Convert.toBase64(rk), key);
        return key;
    }
    

}
