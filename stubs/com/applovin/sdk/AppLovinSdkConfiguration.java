package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK: the configuration handed to the initialisation listener.
 */
public class AppLovinSdkConfiguration {

    AppLovinSdkConfiguration() {
    }
}
