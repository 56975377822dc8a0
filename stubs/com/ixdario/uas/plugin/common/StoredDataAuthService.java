/*
 * Stand-in for the common logic of the outside remote authentication service plugins (face print,
 * voice print, ID and ID-plus-face services), which no package registry serves. Shared by the four
 * stand-ins DefaultFaceprintAuthService, DearAuthService, IDAuthService and IDFaceAuthService.
 */
package com.ixdario.uas.plugin.common;

import com.ixdario.uas.plugin.authservice.AuthServiceConfigSpec;
import com.ixdario.uas.plugin.authservice.AuthServiceData;
import com.ixdario.uas.plugin.authservice.AuthServiceDataSpec;
import com.ixdario.uas.plugin.authservice.AuthServicePlugin;
import com.ixdario.uas.plugin.authservice.exception.InvalidConfigException;
import com.ixdario.uas.plugin.exception.PluginException;
import com.ixdario.uas.plugin.provider.ServiceProvider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps what register receives and compares it on authenticate, in the ServiceProvider's store.
 * <ul>
 * <li>pregregister / preauthenticate issue a fresh one-time nonce, item id "nonce".</li>
 * <li>register(userKey, items) stores the items (id to Base64 content, "nonce" items excepted)
 * under "uas.plugin.&lt;pluginId&gt;.data.&lt;userKey&gt;".</li>
 * <li>authenticate(userKey, items) requires exactly the stored items; authenticate(null, items)
 * (ID flow, nothing registered) requires a valid nonce and at least one other item.</li>
 * <li>A "nonce" item, where sent, must be one this service issued and not yet used.</li>
 * <li>unregister(userKey) deletes the stored items.</li>
 * </ul>
 * Every refusal is a PluginException. Config: "nonce.ttl" (seconds, default 300).
 */
public abstract class StoredDataAuthService implements AuthServicePlugin {

    private static final String NONCE_ID = "nonce";

    private static final String NONCE_TTL = "nonce.ttl";

    /** Registered data is kept ten years (the store takes an expiry in seconds). */
    private static final int DATA_TTL_SECONDS = 10 * 365 * 24 * 3600;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String pluginId;

    private final String dataId;

    private ServiceProvider provider;

    private Map<String, String> config = new HashMap<String, String>();

    private int nonceTtl = 300;

    protected StoredDataAuthService(String pluginId, String dataId) {
        this.pluginId = pluginId;
        this.dataId = dataId;
    }

    @Override
    public String getPluginId() {
        return pluginId;
    }

    @Override
    public void setServiceProvider(ServiceProvider provider) {
        this.provider = provider;
    }

    @Override
    public Map<String, AuthServiceConfigSpec> getAllConfigSpec() {
        return Collections.singletonMap(NONCE_TTL, new AuthServiceConfigSpec());
    }

    @Override
    public Map<String, AuthServiceDataSpec> getAllDataSpec() {
        return Collections.singletonMap(dataId, new AuthServiceDataSpec(true));
    }

    @Override
    public Map<String, String> getAllConfig() {
        return config;
    }

    @Override
    public void setAllConfig(Map<String, String> allConfig) {
        if (allConfig == null) {
            throw new InvalidConfigException(pluginId + ": no configuration");
        }
        String ttl = allConfig.get(NONCE_TTL);
        if (ttl != null) {
            try {
                nonceTtl = Integer.parseInt(ttl.trim());
            } catch (NumberFormatException e) {
                nonceTtl = 0;
            }
            if (nonceTtl <= 0) {
                throw new InvalidConfigException(pluginId + ": " + NONCE_TTL + " must be a positive number of seconds");
            }
        }
        config = new HashMap<String, String>(allConfig);
    }

    @Override
    public List<AuthServiceData> pregregister(String userKey) {
        return issueNonce();
    }

    @Override
    public List<AuthServiceData> preauthenticate(String userKey) {
        return issueNonce();
    }

    @Override
    public void register(String userKey, List<AuthServiceData> dataList) {
        requireUserKey(userKey);
        Map<String, String> received = readItems(dataList);
        if (received.isEmpty()) {
            throw new PluginException(pluginId + ": no data to register");
        }
        store().setRedisValue(dataKey(userKey), DATA_TTL_SECONDS, new Gson().toJson(received));
    }

    @Override
    public void authenticate(String userKey, List<AuthServiceData> dataList) {
        boolean nonceChecked = hasNonce(dataList);
        Map<String, String> received = readItems(dataList);
        if (userKey == null) {
            if (!nonceChecked || received.isEmpty()) {
                throw new PluginException(pluginId + ": a nonce and authentication data are required");
            }
            return;
        }
        String stored = store().getRedisValue(dataKey(userKey));
        if (stored == null) {
            throw new PluginException(pluginId + ": user is not registered");
        }
        Map<String, String> registered = new Gson().fromJson(stored, new TypeToken<TreeMap<String, String>>() {
        }.getType());
        if (!registered.equals(received)) {
            throw new PluginException(pluginId + ": authentication data does not match the registration");
        }
    }

    @Override
    public void unregister(String userKey) {
        requireUserKey(userKey);
        store().deleteRedisValue(dataKey(userKey));
    }

    private List<AuthServiceData> issueNonce() {
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        store().setRedisValue(nonceKey(nonce), nonceTtl, pluginId);
        AuthServiceData data = new AuthServiceData();
        data.setId(NONCE_ID);
        data.setContent(nonce);
        List<AuthServiceData> list = new ArrayList<AuthServiceData>();
        list.add(data);
        return list;
    }

    private boolean hasNonce(List<AuthServiceData> dataList) {
        if (dataList != null) {
            for (AuthServiceData data : dataList) {
                if (NONCE_ID.equals(data.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Consumes the nonce items (each must be issued and unused) and returns the other items as
     * id to Base64 content.
     */
    private Map<String, String> readItems(List<AuthServiceData> dataList) {
        Map<String, String> items = new TreeMap<String, String>();
        if (dataList == null) {
            return items;
        }
        for (AuthServiceData data : dataList) {
            if (data.getId() == null || data.getContent() == null) {
                throw new PluginException(pluginId + ": data item without id or content");
            }
            if (NONCE_ID.equals(data.getId())) {
                String key = nonceKey(data.getContent());
                if (store().getRedisValue(key) == null) {
                    throw new PluginException(pluginId + ": unknown or used nonce");
                }
                store().deleteRedisValue(key);
            } else {
                items.put(data.getId(), Base64.getEncoder().encodeToString(data.getContent()));
            }
        }
        return items;
    }

    private void requireUserKey(String userKey) {
        if (userKey == null || userKey.isEmpty()) {
            throw new PluginException(pluginId + ": no user key");
        }
    }

    private ServiceProvider store() {
        if (provider == null) {
            throw new PluginException(pluginId + ": no service provider set");
        }
        return provider;
    }

    private String dataKey(String userKey) {
        return "uas.plugin." + pluginId + ".data." + userKey;
    }

    private String nonceKey(byte[] nonce) {
        StringBuilder hex = new StringBuilder();
        for (byte b : nonce) {
            hex.append(String.format("%02x", b));
        }
        return "uas.plugin." + pluginId + ".nonce." + hex;
    }
}
