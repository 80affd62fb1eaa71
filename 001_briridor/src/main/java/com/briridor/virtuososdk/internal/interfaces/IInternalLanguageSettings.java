package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.ILanguageSettings;

import java.util.List;

/**
 *
 * Internal interface to access {@link ILanguageSettings}.
 * This interface is available to all SDK code.<br/><br/>
 *
 *
 * @see ISettings
 * @see IServerSettings
 * @see IInternalSettings
 *
 */
public interface IInternalLanguageSettings extends ILanguageSettings
{
	/**
	 * Closed-caption and audio languages are kept in separate lists, so each track type is matched
	 * against its own list.
	 */
	List<String> getConfiguredCCLanguages();

	List<String> getConfiguredAudioLanguages();
}
