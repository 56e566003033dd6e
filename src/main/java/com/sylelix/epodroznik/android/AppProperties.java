/*
 * Loads one properties resource when constructed and serves typed lookups from it; the
 * package-private constructor leaves DI to create the single instance.
 */
package com.sylelix.epodroznik.android;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings read from app.properties, shipped beside this class. Periods are in seconds.
 */
public class AppProperties {

    private final Properties properties = new Properties();

    AppProperties() {
        InputStream in = AppProperties.class.getResourceAsStream("app.properties");
        try {
            properties.load(in);
            in.close();
        } catch (IOException e) {
            // A read failure becomes an unchecked exception, so construction never yields a
            // half-loaded instance.
            throw new IllegalStateException(e);
        }
    }

    public int getSyncFrequency() {
        // A missing key gives null, and parseInt then throws NumberFormatException.
        return Integer.parseInt(properties.getProperty("syncFrequency"));
    }

    public int getMoneyBoxBackgroundSyncFreq() {
        return Integer.parseInt(properties.getProperty("moneyBoxBackgroundSyncFreq"));
    }

    public String getUserDataServerUrl() {
        return properties.getProperty("userDataServerUrl");
    }
}
