/*
 * Builds the list of transaction contents a client is asked to confirm, from Base64 text supplied
 * by the caller. Without a user name, the text becomes a single text/plain transaction hashed with
 * the engine's default data hash. With a user name, each active authenticator that matches the
 * given app, device, authentication type and transaction type adds a text or PNG transaction,
 * chosen by its metadata's display content type. Each transaction's Base64 hash is recorded in the
 * shared ServerData.
 */
package com.ixdario.uaf.protocol.v1.processor;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.UAFRuntimeException;
import com.ixdario.uaf.crypto.CryptoEngine;
import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.dao.authenticator.AuthenticatorStore;
import com.ixdario.uaf.png.PngTextRenderer;
import com.ixdario.uaf.protocol.v1.processor.exception.TxnContentCreationException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.Authenticator;
import com.ixdario.uaf.protocol.v1.schema.PNGCharacteristics;
import com.ixdario.uaf.protocol.v1.schema.ServerData;
import com.ixdario.uaf.protocol.v1.schema.Transaction;
import com.ixdario.util.Convert;
import com.ixdario.util.support.JdbcCloser;
import com.google.common.base.Strings;

import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TransactionBuilder {
    private static final Logger logger = LogManager.getLogger(TransactionBuilder.class);

    @SneakyThrows
    public static List<Transaction> createTransactions(String userName,
            DbConnections connections,
            String inputTxt64,
            ServerData serverData,
            CryptoEngine cryptoEngine,
            String appId, String deviceId, String authType, String transType) {

        List<Transaction> transactions = new ArrayList<>();

        Connection connection = null;
        Set<Authenticator> authenticators = null;

        // Holds the Base64 hashes already added in this call. It is passed to every helper, so
        // content already added for an earlier authenticator is skipped.
        HashSet<String> txnHashSet = new HashSet<>();//for dedupe
        byte[] inputTxtBinary = Convert.fromBase64(inputTxt64);
        // The decoded bytes feed text transactions and the length check, while the UTF-8 string is
        // what PNG rendering draws.
        String inputTxt = Convert.fromUtf8(inputTxtBinary);
        logger.info("Transaction text decoded from Base64[{}]", inputTxt);
        if (Strings.isNullOrEmpty(userName)) {
            // no user: hash the text with the default data hash
            addTextTransaction(transactions, txnHashSet, serverData, -1,
                    inputTxtBinary, cryptoEngine);
            return transactions;
        }
        try {
            // The connection serves only the authenticator lookup and is closed before any content
            // is built, so rendering and hashing run without holding it.
            connection = DbConnections.getConnectionWithAutoCommit(true);
            AuthenticatorStore authenticatorStore = ProcessorProvider.
                    createAuthenticatorStore(connection);

            authenticators = authenticatorStore.queryAuthenticatorsByAttributes(
                    userName,
                    appId, deviceId, authType, transType,
                    Constants.AuthenticatorStatus.ACTIVE.getStatus());
        } catch (SQLException e) {
            // SQL failures surface as a DbProcessorException carrying the connection error code.
            throw new DbProcessorException(
                    UAFErrorCode.DB_DATABASE_CONNECTION_ERROR, e);
        } finally {
            JdbcCloser.closeConnection(connection);
        }

        // Two text authenticators with the same hash algorithm yield the same hash, so only the
        // first adds a transaction. With different algorithms both are added.
        for (Authenticator authenticator : authenticators) {
            // Each authenticator contributes exactly one content type: its metadata's display
            // content type.
            List<String> uaNeedSupportCType = new ArrayList<String>();
            uaNeedSupportCType.add(authenticator.getMetadata()
                    .getDisplayContentType());
            for (String acceptType : uaNeedSupportCType) {
                Constants.ContentType cType = Constants.ContentType.forName(acceptType);
                switch (cType) {
                    case TEXT:
                        addTextTransaction(
                                transactions,
                                txnHashSet,
                                serverData,
                                authenticator.getMetadata().getAlgorithm(),
                                inputTxtBinary, cryptoEngine);
                        break;
                    case PNG:
                        addPngTransactions(serverData, cryptoEngine,
                                transactions, txnHashSet, inputTxt,
                                authenticator, cType);
                        break;
                    // Any content type other than text or PNG aborts the whole call with a runtime
                    // exception.
                    default:
                        logger.error("Unsupported content type :"
                                + cType.getMimeType());
                        throw new UAFRuntimeException(
                                "Unsupported content type :"
                                        + cType.getMimeType());
                }
            }
        }
        return transactions;
    }

    /**
     * Add the PNG transactions
     */
    @SneakyThrows
    private static void addPngTransactions(ServerData serverData,
            CryptoEngine cryptoEngine,
            List<Transaction> transactions, HashSet<String> txnHashSet,
            String inputTxt, Authenticator authenticator, Constants.ContentType cType) {

        // prefer the authenticator's own PNG Characteristics, fall back to the Metadata's
        List<PNGCharacteristics> pngCharacteristicsList = authenticator
                .getPngCharacteristics();

        if(pngCharacteristicsList == null || pngCharacteristicsList.isEmpty()){
            pngCharacteristicsList = authenticator.getMetadata()
                    .getDisplayPNGCharacteristics();
        }

        // With no characteristics from either source no PNG can be rendered, so the call fails
        // with the display-info-not-found code.
        if (pngCharacteristicsList == null || pngCharacteristicsList.isEmpty()) {
            logger.error("PNG Characteristics for authenticator[{}] are required to support this transaction.",authenticator.getAAID());
            throw new TxnContentCreationException(
                    UAFErrorCode.PROTOCOL_TXN_DISPLAY_INFO_NOT_FOUND);
        }
        // Every characteristic is tried, and one that throws is logged and skipped. The call
        // succeeds when at least one attempt did not throw, even if that image was a duplicate and
        // added nothing.
        boolean rendered = false;
        for (PNGCharacteristics pngCharacteristics : pngCharacteristicsList) {
            try {
                addPngTransaction(serverData, cryptoEngine, transactions, txnHashSet, inputTxt,
                        authenticator, cType, pngCharacteristics);
                rendered = true;
            } catch (Exception e) {
                logger.error("Failed to create the transaction content from [{}]",pngCharacteristics,e);
            }
        }
        if(!rendered){
            throw new TxnContentCreationException(
                    UAFErrorCode.PROTOCOL_TXN_CONTENT_CREATE_FAILED);
        }
    }

    /**
     * Renders the text into one PNG for the given characteristics and hashes the image bytes with
     * the authenticator's algorithm suite. Unless that hash was already seen in this call, it adds
     * a transaction carrying the Base64 image, the MIME type and the characteristics as
     * descriptor.
     */
    private static void addPngTransaction(ServerData serverData, CryptoEngine cryptoEngine,
            List<Transaction> transactions, HashSet<String> txnHashSet, String inputTxt,
            Authenticator authenticator, Constants.ContentType cType,
            PNGCharacteristics pngCharacteristics) throws NoSuchAlgorithmException {
        PngTextRenderer pngTextRndr = new PngTextRenderer(pngCharacteristics.width, pngCharacteristics.height,
                pngCharacteristics.bitDepth, pngCharacteristics.colorType,
                buildPalette(pngCharacteristics));
        byte[] pngBytes = pngTextRndr.renderText(inputTxt);
        boolean pngAccepted = false;
        int authAlg = authenticator.getMetadata().getAlgorithm();
        // The hash covers the rendered image bytes, not the text, so the same text drawn into
        // differing images is hashed separately.
        String txnHashForPng = Convert
                .toBase64(cryptoEngine
                        .getAuthAlgorithmSuite(authAlg)
                        .hash(pngBytes)
                );
        String pngContent64 = Convert.toBase64(pngBytes);

        if (!txnHashSet.contains(txnHashForPng)) {
            // provide the PNG response
            if (!pngAccepted) {
                Transaction pngTrxn = new Transaction();
                pngTrxn.withContent(pngContent64)
                        .withContentType(cType.getMimeType())
                        .withPNGDescriptor(pngCharacteristics);
                transactions.add(pngTrxn);
                pngAccepted = true;
            }
            txnHashSet.add(txnHashForPng);
            // Recording the hash in ServerData is what hasTransactionHash later looks up.
            serverData.addTransactionHash(txnHashForPng);
        }
    }

    /**
     * Converts the palette entries into three rows of red, green and blue bytes, or returns null
     * when there are none.
     */
    private static byte[][] buildPalette(
            PNGCharacteristics pngCharacteristics) {
        if (pngCharacteristics.pallets == null
                || pngCharacteristics.pallets.length == 0) {
            return null;
        }
        // the image models need exactly 2^bitDepth entries; PLTE may be shorter, pad with zeros
        byte[][] palette = new byte[3][Math.max(pngCharacteristics.pallets.length, 1 << pngCharacteristics.bitDepth)];
        for (int i = 0; i < pngCharacteristics.pallets.length; i++) {
            // Casting to byte keeps the low eight bits, so a component of 200 is stored as -56
            // with the same bit pattern.
            palette[0][i] = (byte) pngCharacteristics.pallets[i].r;
            palette[1][i] = (byte) pngCharacteristics.pallets[i].g;
            palette[2][i] = (byte) pngCharacteristics.pallets[i].b;
        }
        return palette;
    }

    /**
     * Reports whether the given Base64 hash string is among the transaction hashes recorded in
     * serverData.
     */
    public static boolean hasTransactionHash(String key, ServerData serverData) {
        return serverData.getTransactionHashSet().contains(key);
    }

    /**
     * Adds the raw text as a text/plain transaction and skips it when its hash was already seen in
     * this call. The hash uses the engine's default data hash when algId is -1 and that
     * algorithm's suite otherwise.
     */
    @SneakyThrows
    static void addTextTransaction(List<Transaction> transactions,
            HashSet<String> txnHashSet,
            ServerData serverData, int algId,
            byte[] inputTxtBinary,
            CryptoEngine cryptoEngine) {

        // Process the text/plain content
        if (inputTxtBinary.length > 200) {
            // The limit counts UTF-8 bytes, not characters: 100 characters of three bytes each
            // make 300 bytes and are rejected.
            logger.error("Max length allowed for contentType text/plain[{}], actual[{}]", 200, inputTxtBinary.length);
            throw new TxnContentCreationException(
                    UAFErrorCode.PROTOCOL_TXN_CONTENT_CREATE_FAILED);
        }

        byte[] inputTxtHash = null;
        // -1 is what the no-user path passes, since no authenticator algorithm is known there.
        if (algId == -1) {
            inputTxtHash = cryptoEngine.getDataHashHandler().transform(inputTxtBinary);
        } else {
            inputTxtHash = cryptoEngine.getAuthAlgorithmSuite(algId).hash(
                    inputTxtBinary);
        }
        String txnHash = Convert.toBase64(inputTxtHash);
        if (!txnHashSet.contains(txnHash)) {
            String txt64 = Convert.toBase64(inputTxtBinary);
            Transaction trxnPlainTxt = new Transaction();
            trxnPlainTxt.withContent(txt64).withContentType(
                    Constants.ContentType.TEXT.getMimeType());
            transactions.add(trxnPlainTxt);

            txnHashSet.add(txnHash);
            serverData.addTransactionHash(txnHash);
        }

    }

}
