/*
 * Serves JNDI lookups in tests from one static map. bind stores a value and makes this class the
 * initial-context factory, so any later new InitialContext() returns a context whose lookup reads
 * the map and throws NamingException for an unbound name.
 */
package com.ixdario.testsupport;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Test JNDI: `new InitialContext()` in the server code finds here the DataSources that a
 * container would bind under java:comp/env.
 */
public class TestJndi implements InitialContextFactory {
    static final Map<String, Object> BOUND = new HashMap<>();

    public static void bind(String name, Object value) {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestJndi.class.getName());
        BOUND.put(name, value);
    }

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        // The lazy constructor skips initialization, so building this context does not call back
        // into this factory.
        return new InitialContext(true) {
            @Override
            public Object lookup(String name) throws NamingException {
                if (!BOUND.containsKey(name)) {
                    throw new NamingException("not bound: " + name);
                }
                return BOUND.get(name);
            }
        };
    }
}
