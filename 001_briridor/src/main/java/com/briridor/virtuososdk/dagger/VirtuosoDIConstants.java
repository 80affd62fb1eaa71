package com.briridor.virtuososdk.dagger;

/**
 * Class containing constants applicable to Virtuoso's dependency injection.
 */
@SuppressWarnings("WeakerAccess")
public class VirtuosoDIConstants {
    /**
     * <p>Constant for the unique string ID used to denote the singleton provided for the client app's application context</p>
     */
    public static final String APPLICATION_CONTEXT = "ApplicationContext";
    /**
     * <p>Constant for the unique string ID used to denote the singleton provided for the client app's application authority</p>
     */
    public static final String APPLICATION_AUTHORITY = "AppAuthority";
}
