package com.ixdario.uaf.protocol.v1.schema;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.protocol.v1.processor.exception.TLVParsingException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.util.Convert;
import com.google.common.io.LittleEndianDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registration data of one authenticator, read from or written to little-endian tag-length-value
 * bytes. Every parsed field is transient and only receivedKRDBytes is not, so serializers that
 * honour the modifier carry just the raw bytes.
 */
public class KeyRegistrationData {

    /**
     * LOG the class.
     */
    private static final Logger LOG = LogManager.getLogger(KeyRegistrationData.class);

    /**
     * The aaid.
     */
    private transient String aaid = null;

    /**
     * The authenticator version.
     */
    private transient short authenticatorVersion = 0;

    /**
     * The authentication mode.
     */
    private transient byte authenticatonMode = 0;

    /**
     * The key format.
     */
    private transient int keyFormat = 0;

    /**
     * The sign algorithm.
     */
    private transient int signAlgorithm = 0;

    /**
     * The final challenge.
     */
    private transient byte[] hashedFinalChallenge = null;

    /**
     * The uniqueuly generated keyhandle.
     */
    private transient byte[] keyID = null;

    /**
     * The registration counter.
     */
    private transient int registerCounter = 0;

    /**
     * The sign counter.
     */
    private transient int signCounter = 0;
    /**
     * The same public key generated.
     */
    private transient byte[] pubKey = null;

    /**
     * uvi.
     */
    private transient byte[] uvi = null;

    /**
     * list of uvs.
     */
    private transient List<byte[]> uvs = null;

	/**
	 * Not written by toTLVBytes and not read by parseTLVBytes; it is set and read only through its
	 * accessors.
	 */
	private transient byte[] preAuthCode = null;//预认证码

    /**
     * Set only by callers. parseTLVBytes leaves it untouched, so nothing here keeps it in step
     * with the parsed fields.
     */
    private byte[] receivedKRDBytes = null;
	
    /**
     * receivedKRDBytes
     * 
     * @param receivedKRDBytes
     * void
     */
    public void setReceivedKRDBytes(byte[] receivedKRDBytes) {
        this.receivedKRDBytes = receivedKRDBytes;
    }

    /**
     * retrieves receivedKRDBytes
     * 
     * @return byte[]
     */
    public byte[] getReceivedKRDBytes() {
        // The stored array itself is returned, not a copy, so changes made by the caller show
        // through.
        return receivedKRDBytes;
    }
    /**
     * Gets the aaid.
     * 
     * @return the aaid
     */
    public String getAAID() {
        return this.aaid;
    }

    /**
     * Sets the aaid.
     * 
     * @param aaid
     *            the aaid to set
     */
    public void setAAID(String aaid) {
        this.aaid = aaid;
    }

    /**
     * Gets the authenticator version.
     * 
     * @return the authenticatorVersion
     */
    public short getAuthenticatorVersion() {
        return this.authenticatorVersion;
    }

    /**
     * Sets the authenticator version.
     * 
     * @param authenticatorVersion
     *            the authenticatorVersion to set
     */
    public void setAuthenticatorVersion(short authenticatorVersion) {
        this.authenticatorVersion = authenticatorVersion;
    }

    /**
     * Gets the authenticator mode.
     * 
     * @return the authenticatonMode
     */
    public byte getAuthenticatonMode() {
        return this.authenticatonMode;
    }

    /**
     * Sets the authenticator mode.
     * 
     * @param authenticatonMode
     *            the authenticatonMode to set
     */
    public void setAuthenticatonMode(byte authenticatonMode) {
        this.authenticatonMode = authenticatonMode;
    }

    /**
     * Gets the key format.
     * 
     * @return the keyFormat
     */
    public int getKeyFormat() {
        return this.keyFormat;
    }

    /**
     * Sets the key format.
     * 
     * @param keyFormat
     *            the keyFormat to set
     */
    public void setKeyFormat(int keyFormat) {
        this.keyFormat = keyFormat;
    }

    /**
     * Gets the sign algorithm.
     * 
     * @return the signAlgorithm
     */
    public int getSignAlgorithm() {
        return this.signAlgorithm;
    }

    /**
     * Sets the sign algorithm.
     * 
     * @param signAlgorithm
     *            the signAlgorithm to set
     */
    public void setSignAlgorithm(int signAlgorithm) {
        this.signAlgorithm = signAlgorithm;
    }

    /**
     * Gets the hashed final challenge.
     * 
     * @return the hashedFinalChallenge
     */
    public byte[] getHashedFinalChallenge() {
        return this.hashedFinalChallenge;
    }

    /**
     * Sets the hashed final challenge.
     * 
     * @param hashedFinalChallenge
     *            the hashedFinalChallenge to set
     */
    public void setHashedFinalChallenge(byte[] hashedFinalChallenge) {
        this.hashedFinalChallenge = hashedFinalChallenge;
    }

    /**
     * Gets the key ID.
     * 
     * @return the keyID
     */
    public byte[] getKeyID() {
        return this.keyID;
    }

    /**
     * Sets the key ID.
     * 
     * @param keyID
     *            the keyID to set
     */
    public void setKeyID(byte[] keyID) {
        this.keyID = keyID;
    }

    /**
     * Gets the register counter.
     * 
     * @return the registerCounter
     */
    public int getRegisterCounter() {
        return this.registerCounter;
    }

    /**
     * Sets the register counter.
     * 
     * @param registerCounter
     *            the registerCounter to set
     */
    public void setRegisterCounter(int registerCounter) {
        this.registerCounter = registerCounter;
    }

    /**
     * Gets the sign counter.
     * 
     * @return the signCounter
     */
    public int getSignCounter() {
        return this.signCounter;
    }

    /**
     * Sets the sign counter.
     * 
     * @param signCounter
     *            the signCounter to set
     */
    public void setSignCounter(int signCounter) {
        this.signCounter = signCounter;
    }

    /**
     * Gets the public key.
     * 
     * @return the pubKey
     */
    public byte[] getPubKey() {
        return this.pubKey;
    }

    /**
     * Sets the public key.
     * 
     * @param pubKey
     *            the pubKey to set
     */
    public void setPubKey(byte[] pubKey) {
        this.pubKey = pubKey;
    }

    /**
     * Gets uvi.
     * 
     * @return the uvi
     */
    public byte[] getUvi() {
        return this.uvi;
    }

    /**
     * Sets the uvi.
     * 
     * @param uvi
     *            the singleUserVerifyIndex to set.
     */
    public void setUvi(byte[] uvi) {
        this.uvi = uvi;
    }

    /**
     * @return the uvs
     */
    public List<byte[]> getUvs() {
        return this.uvs;
    }

    /**
     * @param uvs the uvs to set
     */
    public void setUvs(List<byte[]> uvs) {
        this.uvs = uvs;
    }

	/**
	 * Gets the preAuthCode.
	 *
	 * @return the preAuthCode.
	 */
	public byte[] getPreAuthCode() {
		return this.preAuthCode;
	}
	/**
	 * Sets the preAuthCode.
	 *
	 * @param preAuthCode the preAuthCode to set.
	 */
	public void setPreAuthCode(byte[] preAuthCode) {
		this.preAuthCode = preAuthCode;
	}
	
	/**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Leaves out uvi, uvs, preAuthCode and the received bytes.
        sb.append("KeyRegistrationData [aaid=" + aaid + ", authenticatorVersion=" + authenticatorVersion
                + ", authenticatonMode=" + authenticatonMode + ", keyFormat=" + keyFormat + ", signAlgorithm="
                + signAlgorithm + ", hashedFinalChallenge=" + Convert.toBase64(hashedFinalChallenge) + ", keyID="
                + Convert.toBase64(keyID) + ", registerCounter=" + registerCounter + ", signCounter=" + signCounter
                + ", pubKey=" + Convert.toBase64(pubKey) + "]");
        return sb.toString();
    }

	/**
	 * Each field is written as a 2-byte tag, a 2-byte length and then the value, all
	 * little-endian. SneakyThrows lets a checked exception leave without a throws clause.
	 */
	@SneakyThrows
	public byte[] toTLVBytes()
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		LittleEndianDataOutputStream dataOutputStream = new LittleEndianDataOutputStream(byteStream);
		try 
		{
			// Entries always come in this order, so reordering changes the output bytes. A null
			// field still gets its tag, with length 0. For example, an aaid of 9 UTF-8 bytes takes
			// 2 + 2 + 9 = 13 bytes.
			byte[] aaidBytes = aaid == null ? new byte[0] : Convert.toUtf8(aaid);
			dataOutputStream.writeShort(Constants.UAFV1AssertionTag.TAG_AAID.getTagValue());			
			dataOutputStream.writeShort(aaidBytes.length);
			dataOutputStream.write(aaidBytes);
			
			dataOutputStream.writeShort(Constants.UAFV1AssertionTag.TAG_ASSERTION_INFO.getTagValue());
			// 7 = version (2) + mode (1) + algorithm (2) + key format (2). parseTLVBytes reads the
			// key format only when more than 5 bytes arrive.
			dataOutputStream.writeShort(7);//len
			dataOutputStream.writeShort(authenticatorVersion);
			dataOutputStream.writeByte(authenticatonMode);
			dataOutputStream.writeShort(signAlgorithm);
			dataOutputStream.writeShort(keyFormat);

			byte[] finalchallengeBytes = hashedFinalChallenge == null ? new byte[0] : hashedFinalChallenge;
			dataOutputStream.writeShort(Constants.UAFV1AssertionTag.TAG_FINAL_CHALLENGE.getTagValue());
			dataOutputStream.writeShort(finalchallengeBytes.length);
			dataOutputStream.write(finalchallengeBytes);
			
			byte[] keyIDBytes = keyID == null ? new byte[0] : keyID;
			dataOutputStream.writeShort(Constants.UAFV1AssertionTag.TAG_KEYID.getTagValue());
			dataOutputStream.writeShort(keyIDBytes.length);
			dataOutputStream.write(keyIDBytes);
			
			dataOutputStream.writeShort(Constants.UAFV1AssertionTag.TAG_COUNTERS.getTagValue());
			// 8 = two 4-byte counters with the sign counter first. The parser reads the register
			// counter only when a second int follows.
			dataOutputStream.writeShort(8);
			dataOutputStream.writeInt(signCounter);
			dataOutputStream.writeInt(registerCounter);
			
			byte[] pubKeyBytes = pubKey == null ? new byte[0] : pubKey;
			dataOutputStream.writeShort(Constants.UAFV1AssertionTag.TAG_PUB_KEY.getTagValue());
			dataOutputStream.writeShort(pubKeyBytes.length);
			dataOutputStream.write(pubKeyBytes);
			
			//uvi
			if(uvi != null){
				// Optional entries are written only when present, unlike the fixed entries above.
				dataOutputStream.writeShort(Constants.UAFV1AssertionTag.AFI_USER_VERIFICATION_INDEX.getTagValue());
	            dataOutputStream.writeShort(uvi.length);
	            dataOutputStream.write(uvi);
			}
			
			//uvs
			if(uvs != null && uvs.size() > 0){
			    dataOutputStream.writeShort(Constants.UAFV1AssertionTag.AFI_UVS_USER_VERIFICATION_SET.getTagValue());
	            // The length counts each entry as 32 bytes, so 3 entries give 96. The parser keeps
	            // uvs only when the length is a positive multiple of 32.
	            dataOutputStream.writeShort(uvs.size()*32);
	            for (byte[] uv : uvs){
    	            dataOutputStream.write(uv);
	            }
			}

			// Closing flushes the wrapper before toByteArray reads the buffer.
			dataOutputStream.close();
		} 
		catch (IOException e) 
		{
			LOG.error("Failed to create TLV for KRD", e);
			// Write failures are reported as PROTOCOL_TLV_PARSING_FAILED.
			throw new TLVParsingException(UAFErrorCode.PROTOCOL_TLV_PARSING_FAILED, e);
		}
		
		return byteStream.toByteArray();
	}

	/**
	 * Fills this object from the bytes and returns it. Fields whose tags do not appear keep their
	 * earlier values. Any exception in the loop, including running out of bytes mid-entry, comes
	 * out as TLVParsingException with PROTOCOL_INVALID_REG_ASSERTION.
	 */
	@SneakyThrows
	public KeyRegistrationData parseTLVBytes(byte[] tlv)
	{
		ByteBuffer tlvBuffer = ByteBuffer.wrap(tlv).order(ByteOrder.LITTLE_ENDIAN);
		try
		{
	    	while(tlvBuffer.hasRemaining()) 
	    	{
	            final short tag = tlvBuffer.getShort();
	            final short length = tlvBuffer.getShort();
	            Constants.UAFV1AssertionTag assertionTag = Constants.UAFV1AssertionTag.getTagForValue(tag);

	            // The switch is on the mapped tag's value, so each case label must equal the tag
	            // value of the constant named in its comment.
	            switch (assertionTag.getTagValue()) 
	            {
		            case 11787: // aaid
		            {
		            	byte[] aaidBytes = new byte[length];
		                tlvBuffer.get(aaidBytes);
		                aaid = Convert.fromUtf8(aaidBytes);
		                break;
		            }
		            case 11790: // assertion info
		            {
		                byte[] assertionInfoBytes = new byte[length];
		                tlvBuffer.get(assertionInfoBytes);
		                ByteBuffer assertionInfoBuffer = ByteBuffer.wrap(assertionInfoBytes).order(ByteOrder.LITTLE_ENDIAN);
		                // Version, mode and algorithm are required. Fewer than 5 bytes throw, and
		                // the whole parse fails.
		                authenticatorVersion = assertionInfoBuffer.getShort();
		                authenticatonMode = assertionInfoBuffer.get();
		                signAlgorithm = assertionInfoBuffer.getShort();
		                if (assertionInfoBytes.length > 5)
		                     keyFormat = assertionInfoBuffer.getShort();
		                break;
		            }
		            case 11786: // final challenge
		            {
		            	byte[] finalChallengeBytes = new byte[length];
		                tlvBuffer.get(finalChallengeBytes);
		                hashedFinalChallenge = finalChallengeBytes;
		                break;
		            }
		            case 11785: // key id
		            {
		                byte[] keyIDBytes = new byte[length];
		                tlvBuffer.get(keyIDBytes);
		                keyID = keyIDBytes;		                
		                break;
		            }
		            case 11789: // counters
		            {
		                byte[] counterBytes = new byte[length];
		                tlvBuffer.get(counterBytes);
		                ByteBuffer counterBuffer = ByteBuffer.wrap(counterBytes).order(ByteOrder.LITTLE_ENDIAN);
		                // A 4-byte value sets only signCounter, and registerCounter keeps its
		                // previous value.
		                signCounter = counterBuffer.getInt();
		                if(counterBuffer.hasRemaining())
		                	registerCounter = counterBuffer.getInt();
		                break;
		            }
		            case 11788: // public key
		            {
		                byte[] pubKeyBytes = new byte[length];
		                tlvBuffer.get(pubKeyBytes);
		                pubKey = pubKeyBytes;
		                break;
		            }
		            // This entry always overwrites uvi, so it wins over a 260 entry whichever
		            // comes first.
		            case 259: // uvi
		            {
                        byte[] uviBytes = new byte[length];
                        tlvBuffer.get(uviBytes);
                        uvi = uviBytes;
		            	break;
		            }
		            case 260: // uvi, only taken when none was set yet
		            {
		                if (uvi == null) {
                            byte[] uviBytes = new byte[length];
                            tlvBuffer.get(uviBytes);
                            uvi = uviBytes;
		                } else {
		                    tlvBuffer.position(tlvBuffer.position() + length);
		                }
		            	break;
		            }
		            case 261: // uvs
		            {
                        byte[] uvsBytes = new byte[length];
                        LOG.info("uvs length="+length);
                        tlvBuffer.get(uvsBytes);
                        
                        // A length of zero, or one that is not a multiple of 32, is read past but
                        // leaves uvs unchanged. For example, 64 bytes give two 32-byte entries.
                        if (length > 0 && length % 32 == 0){
                            uvs = new ArrayList<byte[]>(length/32);
                            for (int i = 0; i < length/32; i++) {
                                byte[] uv = new byte[32];
                                System.arraycopy(uvsBytes, i*32, uv, 0, 32);
                                uvs.add(uv);
                            }
                        }
                        break;
		            }
		            default:
		            {
		            	LOG.debug("Unrecognized tag in KRD[ "+tag+"]");
		                tlvBuffer.position(tlvBuffer.position() + length);
		                break;
		            }
	            }                
	        }        	
		}
		catch (Exception e) 
		{
			LOG.error("Error parsing Registration TLV data, ", e);
			throw new TLVParsingException(UAFErrorCode.PROTOCOL_INVALID_REG_ASSERTION, e);
		}
		return this;
	}
	
}
