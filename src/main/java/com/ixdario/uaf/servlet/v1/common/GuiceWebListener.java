/*
 * Builds the application's Guice injector from UafServletModule when the servlet context starts,
 * so the servlet and filter bindings declared there take effect.
 */
package com.ixdario.uaf.servlet.v1.common;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.servlet.GuiceServletContextListener;

public class GuiceWebListener extends GuiceServletContextListener {

	/* (non-Javadoc)
	 * @see com.google.inject.servlet.GuiceServletContextListener#getInjector()
	 */
	protected Injector getInjector() {
		return Guice.createInjector(new UafServletModule());
	}
}
