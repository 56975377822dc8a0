package com.ixdario.uaf.common;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.name.Names;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UAFBaseModule extends AbstractModule {
  private static final Logger LOG = LogManager.getLogger(UAFBaseModule.class);
  /**
   * The Properties object to initialize bindings. This should be initialized during construction.
   */
  protected java.util.Properties moduleProperties = null;
  /**
   * A list of name of configurations that the module needs.
   */
  protected List<String> moduleConfigurations = new ArrayList<String>();

  /**
   * A map of name of default value of configurations that the module needs.
   */
  protected Map<String, String> defaultModuleConfigurations =
      new HashMap<String, String>();

  /**
   * Constructor
   * @param moduleProperties The Properties object to initialize bindings. This should be
   *                         initialized during construction.
   */
  public UAFBaseModule(Properties moduleProperties) {
    this.moduleProperties = moduleProperties;
  }

  /**
   * Subclasses must fill moduleConfigurations and defaultModuleConfigurations before Guice calls
   * configure. Names added later are not bound.
   */
  protected void configure() {
    bindConfigurations();
  }

  /**
   * Bind configurations into guice context.
   */
  protected void bindConfigurations() {
    {// bind all configurations listed in moduleConfigurations
      for (String configName : moduleConfigurations) {
        // moduleProperties must be non-null whenever moduleConfigurations is non-empty.
        String configValue = moduleProperties.getProperty(configName);
        LOG.debug("Configuration " + configName + "=" + configValue);
        // An empty value counts as unset and falls back the same way a missing one does.
        if (configValue == null || configValue.isEmpty()) {// fall back to the default value,
                                                           // mandatory configurations throw
          // if they are not set in properties
          bind(String.class).annotatedWith(Names.named(configName)).toProvider(
              new DefaultConfigProvider(configName));
        } else {// if configuration exists use it
          bind(String.class).annotatedWith(Names.named(configName)).toInstance(configValue);
        }
      }
    }
  }
  /**
   * Resolved at injection time, so a missing mandatory setting fails only when it is first
   * injected, not when the module is configured.
   */
  public class DefaultConfigProvider implements Provider<String> {
    final String configName;

    DefaultConfigProvider(String configName) {
      this.configName = configName;
    }

    @Override
    public String get() {
      // An explicit default wins. A key mapped to null yields null.
      if (defaultModuleConfigurations.containsKey(configName)) {
        return defaultModuleConfigurations.get(configName);
      } else if (configName.equals("uaf.application.id")) {
        return "";
      }
      // for mandatory configurations throw exceptions if they are not set in properties
      String msg =
          "Configuring " + configName + " is mandatory. There is no default value for this configuration.";
      LOG.error(msg);
      // Every other unset name without a default is mandatory.
      throw new UAFRuntimeException(msg);
    }
  }

}
