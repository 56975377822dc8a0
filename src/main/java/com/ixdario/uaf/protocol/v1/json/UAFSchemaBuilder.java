/*
 * Holds two prebuilt Gson configurations for the UAF schema that differ only in how ASMRegResponse
 * and ASMSignResponse are read. One uses ASMRegResponseTypeAdapter and ASMSignResponseTypeAdapter,
 * and the other uses the Cert adapters that parse TLV payloads carried in a JSON string. Both
 * start from getBuilder, which limits Gson to @Expose fields and registers adapters for
 * identifiers, challenges, certificates, the operation enum, specific List types and
 * Base64URL-encoded values. The static initializer builds both instances when the class loads, and
 * getGson and getGsonProcessCert then create a Gson from the matching shared builder on each call.
 */
package com.ixdario.uaf.protocol.v1.json;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.UAFRuntimeException;
import com.ixdario.uaf.protocol.v1.processor.exception.InvalidUAFMessageException;
import com.ixdario.uaf.protocol.v1.schema.AAID;
import com.ixdario.uaf.protocol.v1.schema.ASMRegResponse;
import com.ixdario.uaf.protocol.v1.schema.ASMSignResponse;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationAssertion;
import com.ixdario.uaf.protocol.v1.schema.Authenticator;
import com.ixdario.uaf.protocol.v1.schema.AuthenticatorAttachment;
import com.ixdario.uaf.protocol.v1.schema.Base64URLEncoded;
import com.ixdario.uaf.protocol.v1.schema.ChannelID;
import com.ixdario.uaf.protocol.v1.schema.Extension;
import com.ixdario.uaf.protocol.v1.schema.FacetID;
import com.ixdario.uaf.protocol.v1.schema.KeyID;
import com.ixdario.uaf.protocol.v1.schema.ListAttestationCerts;
import com.ixdario.uaf.protocol.v1.schema.ListSupportedSchemes;
import com.ixdario.uaf.protocol.v1.schema.MatchCriteria;
import com.ixdario.uaf.protocol.v1.schema.PNGCharacteristics;
import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.ixdario.uaf.protocol.v1.schema.RegistrationAssertion;
import com.ixdario.uaf.protocol.v1.schema.RegistrationRequest;
import com.ixdario.uaf.protocol.v1.schema.RegistrationResponse;
import com.ixdario.uaf.protocol.v1.schema.ServerChallenge;
import com.ixdario.uaf.protocol.v1.schema.ServerData;
import com.ixdario.uaf.protocol.v1.schema.SupportedScheme;
import com.ixdario.uaf.protocol.v1.schema.WhiteList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.security.cert.Certificate;
import java.util.List;

public class UAFSchemaBuilder {

    /**
     * Static initializers run in text order, so these null assignments happen before the static
     * block below fills both fields.
     */
    private static UAFSchemaBuilder INSTANCE = null;
    private static UAFSchemaBuilder CERT_INSTANCE = null;

    static {
        // A failure here is rethrown unchecked, so class initialization fails and every later use
        // of the class throws rather than seeing a null instance.
        try {
            INSTANCE = new UAFSchemaBuilder();
            CERT_INSTANCE = new UAFSchemaBuilder("cert");
        } catch (InvalidUAFMessageException e) {
            throw new UAFRuntimeException( "Error initializing UAF schema builder", e);
        }
    }

    /**
     * The plain ASM response adapters are added on top of the shared set from getBuilder.
     */
    private UAFSchemaBuilder() throws InvalidUAFMessageException {
        builder = getBuilder();
        builder.registerTypeAdapter(ASMRegResponse.class,
                new ASMRegResponseTypeAdapter())
                .registerTypeAdapter(ASMSignResponse.class,
                        new ASMSignResponseTypeAdapter());

    }

    /**
     * Selects the Cert adapters for the two ASM response types; everything else matches the
     * default configuration.
     */
    private UAFSchemaBuilder(String flag) {
        builder = getBuilder();
        builder.registerTypeAdapter(ASMRegResponse.class,
                new CertASMRegResponseAdapter())
                .registerTypeAdapter(ASMSignResponse.class,
                        new CertASMSignResponseAdapter());
    }


    /**
     * It is declared after the constructors, but its initializer still runs before each
     * constructor body, so the builder assigned there is kept.
     */
    private GsonBuilder builder = null;

    /**
     * Each call builds a new Gson instance from the shared default builder.
     */
    public static Gson getGson() {
        return INSTANCE.builder.create();
    }
    /**
     * Works like getGson but uses the Cert builder, so ASM responses are parsed from TLV strings.
     */
    public static Gson getGsonProcessCert() {
        return CERT_INSTANCE.builder.create();
    }

    /**
     * Returns a new builder on each call, so callers may add registrations without affecting the
     * two shared configurations. The TypeTokens capture full generic types, which lets each
     * ListTypeAdapter or Base64URLEncodedTypeAdapter be bound to one exact parameterized type.
     */
    public static GsonBuilder getBuilder() {
        TypeToken<List<RegistrationRequest>> registerRequestToken = new TypeToken<List<RegistrationRequest>>() {
        };
        TypeToken<List<RegistrationResponse>> regResponseToken = new TypeToken<List<RegistrationResponse>>() {
        };
        TypeToken<List<AuthenticationAssertion>> authAssertionToken = new TypeToken<List<AuthenticationAssertion>>() {
        };
        TypeToken<List<RegistrationAssertion>> regAssertionToken = new TypeToken<List<RegistrationAssertion>>() {
        };
        TypeToken<List<Authenticator>> authenticatorToken = new TypeToken<List<Authenticator>>() {
        };
        TypeToken<List<FacetID>> facetIdToken = new TypeToken<List<FacetID>>() {
        };
        TypeToken<List<Extension>> extnToken = new TypeToken<List<Extension>>() {
        };
        TypeToken<List<Policy>> policyToken = new TypeToken<List<Policy>>() {
        };
        TypeToken<List<MatchCriteria>> matchCriteriaToken = new TypeToken<List<MatchCriteria>>() {
        };
        TypeToken<List<WhiteList>> whiteListToken = new TypeToken<List<WhiteList>>() {
        };
        TypeToken<Base64URLEncoded> encodedExtnToken = new TypeToken<Base64URLEncoded>() {
        };
        TypeToken<Base64URLEncoded<List<PNGCharacteristics>>> pngCharacteristicsToken = new TypeToken<Base64URLEncoded<List<PNGCharacteristics>>>() {
        };
        TypeToken<List<AuthenticatorAttachment>> authenticatorAttachmentsToken = new TypeToken<List<AuthenticatorAttachment>>() {
        };

        // excludeFieldsWithoutExposeAnnotation makes Gson skip every field lacking @Expose in both
        // directions, so schema fields need that annotation to appear in JSON or be read from it.
        // registerTypeAdapter binds each adapter to the exact declared type rather than a type
        // hierarchy. A field declared as a Certificate subclass therefore bypasses
        // CertificateTypeAdapter, and a List of any element type not listed here falls back to
        // Gson's default collection handling.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(AAID.class, new AAIDAdapter())
                .registerTypeAdapter(ChannelID.class, new ChannelIDTypeAdapter())
                .registerTypeAdapter(FacetID.class, new FacetIDTypeAdapter())
                .registerTypeAdapter(KeyID.class, new KeyIDTypeAdapter())
                .registerTypeAdapter(ListSupportedSchemes.class, new SupportedSchemesSerializer())
                .registerTypeAdapter(ListAttestationCerts.class, new AttestationCertsSerializer())
                .registerTypeAdapter(ServerChallenge.class, new ServerChallengeSerializer())
                .registerTypeAdapter(ServerData.class, new ServerDataSerializer())
                .registerTypeAdapter(SupportedScheme.class, new SupportedSchemeSerializer())
                .registerTypeAdapter(Certificate.class, new CertificateTypeAdapter())
                .registerTypeAdapter(Constants.Operation.class,
                        new ClassNameTypeAdapter<Constants.Operation>(Constants.Operation.class))
                .registerTypeAdapter(registerRequestToken.getType(), new ListTypeAdapter<RegistrationRequest>(registerRequestToken, 
                        new TypeToken<RegistrationRequest>(){}))
                .registerTypeAdapter(regResponseToken.getType(), new ListTypeAdapter<RegistrationResponse>(regResponseToken, 
                        new TypeToken<RegistrationResponse>(){}))
                .registerTypeAdapter(authAssertionToken.getType(), new ListTypeAdapter<AuthenticationAssertion>(authAssertionToken, 
                        new TypeToken<AuthenticationAssertion>(){}))
                .registerTypeAdapter(regAssertionToken.getType(), new ListTypeAdapter<RegistrationAssertion>(regAssertionToken, 
                        new TypeToken<RegistrationAssertion>(){}))
                .registerTypeAdapter(authenticatorToken.getType(), new ListTypeAdapter<Authenticator>(authenticatorToken, 
                        new TypeToken<Authenticator>(){}))
                .registerTypeAdapter(facetIdToken.getType(), new ListTypeAdapter<FacetID>(facetIdToken, 
                        new TypeToken<FacetID>(){}))
                .registerTypeAdapter(extnToken.getType(), new ListTypeAdapter<Extension>(extnToken, 
                        new TypeToken<Extension>(){}))
                .registerTypeAdapter(policyToken.getType(), new ListTypeAdapter<Policy>(policyToken, 
                        new TypeToken<Policy>(){}))
                .registerTypeAdapter(matchCriteriaToken.getType(), new ListTypeAdapter<MatchCriteria>(matchCriteriaToken, 
                        new TypeToken<MatchCriteria>(){}))
                .registerTypeAdapter(whiteListToken.getType(), new ListTypeAdapter<WhiteList>(whiteListToken, 
                        new TypeToken<WhiteList>(){}))
                .registerTypeAdapter(authenticatorAttachmentsToken.getType(), new ListTypeAdapter<AuthenticatorAttachment>(authenticatorAttachmentsToken, 
                        new TypeToken<AuthenticatorAttachment>(){}))
                .registerTypeAdapter(encodedExtnToken.getType(), new Base64URLEncodedTypeAdapter<byte[]>(
                        new TypeToken<byte[]>(){}))
                .registerTypeAdapter(pngCharacteristicsToken.getType(), new Base64URLEncodedTypeAdapter<List<PNGCharacteristics>>(
                        new TypeToken<List<PNGCharacteristics>>(){}));
    }
}
