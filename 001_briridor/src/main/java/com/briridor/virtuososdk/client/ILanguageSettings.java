package com.briridor.virtuososdk.client;

/**
 * Controls whether or not particular language streams are downloaded 
 */
public interface ILanguageSettings {

	/**
	 * Are audio languages configured?
	 * @return true if yes
	 */
	boolean hasAudioLanguagesConfigured();

	/**
	 * Are CC languages configured?
	 * @return true if yes
	 */
	boolean hasCCLanguagesConfigured();
	
	/**
	 * Add CC language to list of download languages (CC is shorthand for Closed Captions)
	 * @param aLanguage the language identifier to be downloaded
	 * @return ILanguageSettings
	 */
	ILanguageSettings addCCLanguage(String aLanguage);

	/**
	 * Remove CC languages from list of streams to download (CC is shorthand for Closed Captions)
	 * @param aLanguage The language identifier to be removed
	 * @return ILanguageSettings
	 */
	ILanguageSettings removeCCLanguage(String aLanguage);

	/**
	 * Add audio language to list of download languages
	 * @param aLanguage - language identifier
	 * @return ILanguageSettings
	 */
	ILanguageSettings addAudioLanguage(String aLanguage);

	/**
	 * Remove audio languages from list of streams to download
	 * @param aLanguage The language identifier to be removed
	 * @return ILanguageSettings
	 */
	ILanguageSettings removeAudioLanguage(String aLanguage);

	/**
	 * Set the download configuration to permit all audio streams without enumerating in list
	 */
	void allowAllAudioLanguages();
	
	/**
	 *  Set the download configuration to permit all CC streams without enumerating in list
	 */
	void allowAllCCLanguages();

	/**
	 * Performs a check of whether a CC stream language will be downloaded
	 * @param aLanguage language identifier
	 * @return true if downloaded
	 */
	boolean ccLanguageAllowed(String aLanguage);

	/**
	 * Performs a check of whether audio is to be downloaded
	 * @param aLanguage language identifier
	 * @return true if downloaded
	 */
	boolean audioLanguageAllowed(String aLanguage);
}
