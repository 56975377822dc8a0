/*
 * Converts a PolicyMap to and from a JSON object whose member names are the map keys and whose
 * values are Policy objects. Each Gson interface method only delegates to a named helper, so
 * registering this adapter for PolicyMap routes creation, serialization and parsing through here.
 */
package com.ixdario.uaf.policy.store;

import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PolicyMapAdapter implements
        InstanceCreator<PolicyMap>,
        JsonDeserializer<PolicyMap>,
        JsonSerializer<PolicyMap>
{
    private static final Logger logger = LogManager
            .getLogger(PolicyMapAdapter.class);

    public PolicyMap newPolicyMap(Type type)
    {
        return new PolicyMap();
    }

    public JsonElement serializePolicyMap(PolicyMap policyMap, Type type,
            JsonSerializationContext ctx)
    {
        JsonObject json = new JsonObject();

        for (Entry<String, Policy> entry : policyMap.getPolicies().entrySet())
        {
            json.add(entry.getKey(), ctx.serialize(entry.getValue()));
        }

        return json;
    }

    public PolicyMap deserializePolicyMap(JsonElement element, Type type,
            JsonDeserializationContext ctx)
    {
        PolicyMap policyMap = new PolicyMap();

        // getAsJsonObject throws IllegalStateException when the root is not a JSON object, such as
        // an array.
        Set<Entry<String, JsonElement>> entries = element.getAsJsonObject()
                .entrySet();

        for (Entry<String, JsonElement> entry : entries)
        {
            // Each value is parsed through the context, so Policy fields use the other adapters on
            // the same Gson; a JSON null value yields null and aborts the whole map.
            Policy policy = ctx.deserialize(entry.getValue(), Policy.class);
            if (policy == null)
            {
            	logger.error("Failed to deserialize null policy");
                throw new JsonParseException("Policy object is null");
            }
            // The key overwrites any name inside the value, so the name PolicyLoader logs and
            // validates equals the lookup key, e.g. POLICY_S_reg_2.
            policy.setPolicyName(entry.getKey());
            policyMap.getPolicies().put(entry.getKey(), policy);
        }

        return policyMap;
    }

    public PolicyMap createInstance(Type type)
    {
        return this.newPolicyMap(type);
    }

    public JsonElement serialize(PolicyMap src, Type typeOfSrc,
            JsonSerializationContext context)
    {
        return serializePolicyMap(src, typeOfSrc, context);
    }

    public PolicyMap deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context)
    {
        return deserializePolicyMap(json, typeOfT, context);
    }
}
