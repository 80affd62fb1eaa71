package com.briridor.virtuososdk.database.impl.provider;

import com.briridor.virtuososdk.client.LanguageSettings;

/**
 * Implementation used specifically when the settings objects are to be loaded from or saved into the database
 *
 */
public class DBLanguageSettings extends LanguageSettings {

	/**
	 * Constructor from a settings string
	 * @param settingsString
	 */
	public DBLanguageSettings(String settingsString)
	{
		super(settingsString);
	}
	
	/**
	 * Constructor that copies the configuration of another instance with the common type
	 */
	public DBLanguageSettings(LanguageSettings settings){
		// Starts from the superclass's no-argument state, then takes the other instance's
		// configuration.
		this.copyConfiguration(settings);
	}

	/**
	 * @return The settings string for the DB implementation
	 */
	public String getDbString()
	{
		return this.getSettingsString();
	}
}
