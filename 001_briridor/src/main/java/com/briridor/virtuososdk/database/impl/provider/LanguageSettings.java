package com.briridor.virtuososdk.database.impl.provider;

import android.text.TextUtils;

import com.briridor.virtuososdk.client.ILanguageSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalLanguageSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Class to manage language settings: the configured closed caption and audio languages.
 */
public class LanguageSettings implements IInternalLanguageSettings
{
    /**
     * Private class to store language entries
     */
    private static class LanguageEntry
    {
        public final String language;
        public final boolean ccAllowed;
        public final boolean audioAllowed;

        LanguageEntry(String ISO639language, boolean ccAllowed, boolean audioAllowed)
        {
            this.language = ISO639language;
            this.ccAllowed = ccAllowed;
            this.audioAllowed = audioAllowed;
        }
    }

    private IInternalSettings settings;
    /**
     * While true, add and remove calls update the map and counts but skip persisting. The bulk
     * methods persist once at the end.
     */
    private boolean bulkUpdating = false;

    /**
     * Internal list of languages
     */
    private HashMap<String, LanguageEntry> languages = new HashMap<String, LanguageEntry>();

    /**
     * Counts of language types cc and audio
     */
    private int ccLanguageCount = 0;
    private int audioLanguageCount = 0;
    /**
     * Constructor
     */
    public LanguageSettings(IInternalSettings _settings)
    {
        settings = _settings;
    }

    /**
     * Keys are lowercased with Locale.US, so lookups ignore case and do not depend on the device
     * locale. Entries keep the spelling they were given.
     */
    private String normalizeLanguage(String language)
    {
        return language.toLowerCase(Locale.US);
    }

    /**
     * The format is comma-separated "language::cc::audio" entries. A flag is allowed only when it
     * is "1". For example, "en::1::0,fr::0::1" gives one cc language and one audio language. A
     * missing flag means not allowed. The audio flag is read only when there are exactly three
     * parts. Counts are added to their current values.
     */
    public void initialize(String settingsString)
    {
        if(!TextUtils.isEmpty(settingsString))
        {
            String[] entries = settingsString.split(",");
            if(entries.length > 0)
            {
                for(String entry : entries)
                {
                    // Parse out the string using two colons as the delimiter
                    String[] entryParts = entry.split("::");
                    if(entryParts.length > 0)
                    {
                        String language = entryParts[0];
                        boolean ccEntry = false;
                        boolean audioEntry = false;

                        if(entryParts.length >= 2)
                        {
                            ccEntry = entryParts[1].equals("1") ? true : false;
                        }

                        if(entryParts.length == 3)
                        {
                            audioEntry = entryParts[2].equals("1") ? true : false;
                        }

                        LanguageEntry le = new LanguageEntry(language, ccEntry, audioEntry);
                        if(le.ccAllowed)
                        {
                            ccLanguageCount++;
                        }

                        if(le.audioAllowed)
                        {
                            audioLanguageCount++;
                        }

                        // The key is the lowercased name. The entry keeps the original spelling,
                        // which getSettingsString writes back.
                        languages.put(normalizeLanguage(entryParts[0]), le);
                    }
                }
            }
        }
    }

    /**
     * Produces the same format initialize reads, e.g. "en::1::0,fr::0::1". Entry order follows
     * HashMap iteration, so it is not stable between calls.
     */
    protected String getSettingsString()
    {
        if(languages.size() == 0)
        {
            return "";
        }
        else
        {
            StringBuilder settings = new StringBuilder();
            for(LanguageEntry le : languages.values())
            {
                if(settings.length() > 0)
                {
                    settings.append(",");
                }

                settings.append(le.language).append("::").append(le.ccAllowed?"1":"0").append("::").append(le.audioAllowed?"1":"0");

            }

            return settings.toString();
        }
    }

    @Override
    public boolean hasAudioLanguagesConfigured()
    {
        return audioLanguageCount > 0;
    }

    @Override
    public boolean hasCCLanguagesConfigured()
    {
        return ccLanguageCount > 0;
    }

    @Override
    public ILanguageSettings addCCLanguage(String language)
    {
        LanguageEntry newEntry = null;

        // If the entry already allows cc, newEntry stays null. The count is then not raised twice
        // and nothing is persisted.
        if(languages.containsKey(normalizeLanguage(language)))
        {
            LanguageEntry temp = languages.get(normalizeLanguage(language));
            if(!temp.ccAllowed)
            {
                // Allow the cc and make sure any pre-existing audio setting is the same
                newEntry = new LanguageEntry(language, true, temp.audioAllowed);
            }
        }
        else
        {
            // Not already in the list, so add it and only allow this for cc
            newEntry = new LanguageEntry(language, true, false);
        }

        if(newEntry != null)
        {
            languages.put(normalizeLanguage(language), newEntry);
            // ccLanguageCount must match the number of entries with ccAllowed set.
            // hasCCLanguagesConfigured and ccLanguageAllowed rely on it.
            ccLanguageCount++;
            if(!bulkUpdating)
                settings.updateLanguageSettings(getSettingsString());
        }
        return this;
    }

    /**
     * Remove a language as an allowed cc language setting
     *
     * @param language Language to remove as an option.
     * @return Reference to the settings object for chaining
     */
    @Override
    public LanguageSettings removeCCLanguage(String language)
    {
        // If currently allowed the proceed
        LanguageEntry temp = languages.get(normalizeLanguage(language));
        // A language that is absent, or present without cc, leaves the map, the count and the
        // persisted string unchanged.
        if(temp != null && temp.ccAllowed)
        {
            // If audio isn't also allowed, then just remove the entry completely
            if(!temp.audioAllowed)
            {
                languages.remove(normalizeLanguage(language));
            }
            else
            {
                // Entries are immutable, so a new audio-only entry replaces the old one.
                languages.put(normalizeLanguage(language), new LanguageEntry(language, false, true));
            }

            ccLanguageCount--;
            if(!bulkUpdating)
                settings.updateLanguageSettings(getSettingsString());
        }
        return this;
    }

    /**
     * Add a new language to configure as a possible audio track option
     *
     * @param language Language to add
     * @return Reference to the settings object for chaining
     */
    @Override
    public LanguageSettings addAudioLanguage(String language)
    {
        LanguageEntry newEntry = null;

        // An entry that already allows audio is left alone, so the count is not raised twice.
        if(languages.containsKey(normalizeLanguage(language)))
        {
            LanguageEntry temp = languages.get(normalizeLanguage(language));
            if(!temp.audioAllowed)
            {
                // Allow the audio and make sure any pre-existing cc setting is the same
                newEntry = new LanguageEntry(language, temp.ccAllowed, true);
            }
        }
        else
        {
            // Not already in the list, so add it and only allow this for audio
            newEntry = new LanguageEntry(language, false, true);
        }

        if(newEntry != null)
        {
            languages.put(normalizeLanguage(language), newEntry);
            // audioLanguageCount must match the number of entries with audioAllowed set.
            audioLanguageCount++;
            if(!bulkUpdating)
                settings.updateLanguageSettings(getSettingsString());
        }
        return this;
    }

    /**
     * Remove a language as an allowable audio language option.
     *
     * @param language Language to remove as an option.
     * @return Reference to the settings object for chaining
     */
    @Override
    public LanguageSettings removeAudioLanguage(String language)
    {
        // If currently allowed the proceed
        LanguageEntry temp = languages.get(normalizeLanguage(language));
        // A language that is absent, or present without audio, leaves everything unchanged.
        if(temp != null && temp.audioAllowed)
        {
            // If cc isn't also allowed, then just remove the entry completely
            if(!temp.ccAllowed)
            {
                languages.remove(normalizeLanguage(language));
            }
            else
            {
                languages.put(normalizeLanguage(language), new LanguageEntry(language, true, false));
            }

            audioLanguageCount--;
            if(!bulkUpdating)
                settings.updateLanguageSettings(getSettingsString());
        }
        return this;
    }

    @Override
    public void allowAllAudioLanguages()
    {
        bulkUpdating = true;
        if(hasAudioLanguagesConfigured())
        {
            // Iterates over a copy of the keys because removeAudioLanguage may delete entries
            // during the loop. Afterwards no audio entries remain, which audioLanguageAllowed
            // treats as allowing every language.
            for(Iterator<String> iter = new ArrayList<String>(languages.keySet()).iterator(); iter.hasNext();)
            {
                String language = iter.next();
                removeAudioLanguage(language);
            }
        }
        bulkUpdating = false;
        // Persists once here, even when nothing was removed.
        settings.updateLanguageSettings(getSettingsString());
    }

    @Override
    public void allowAllCCLanguages()
    {
        bulkUpdating = true;
        if(hasCCLanguagesConfigured())
        {
            // Iterates over a copy of the keys because removeCCLanguage may delete entries during
            // the loop.
            for(Iterator<String> iter = new ArrayList<String>(languages.keySet()).iterator(); iter.hasNext();)
            {
                String language = iter.next();
                removeCCLanguage(language);
            }
        }
        bulkUpdating = false;
        settings.updateLanguageSettings(getSettingsString());
    }

    /**
     * Used internally to check whether CC files in these languages should be imported.
     *
     * @param language language string
     * @return true if the language should be allowed otherwise false
     */
    @Override
    public boolean ccLanguageAllowed(String language)
    {
        // If blank, then it is okay
        if(TextUtils.isEmpty(language))
        {
            // An empty language, an empty map or no cc entries all mean no restriction. Otherwise
            // only entries with ccAllowed pass, and the name match ignores case.
            return true;
        }

        // If nothing setup, allow
        if(languages.size() == 0)
        {
            return true;
        }

        // If none setup as cc, then allow
        if(ccLanguageCount == 0)
        {
            return true;
        }

        if(languages.get(normalizeLanguage(language)) != null)
            if (languages.get(normalizeLanguage(language)).ccAllowed)
                return true;
        return false;
    }

    /**
     * Used internally to check whether audio in these languages should be imported.
     *
     * @param language language string
     * @return true if the language should be allowed otherwise false
     */
    @Override
    public boolean audioLanguageAllowed(String language)
    {
        // If blank, then it is okay
        if(TextUtils.isEmpty(language))
        {
            // Same rules as ccLanguageAllowed, applied to the audio flag and count.
            return true;
        }

        // If nothing setup, allow
        if(languages.size() == 0)
        {
            return true;
        }

        // If no audio setup, allow
        if(audioLanguageCount == 0)
        {
            return true;
        }



        if(languages.get(normalizeLanguage(language)) != null)
            if (languages.get(normalizeLanguage(language)).audioAllowed)
                return true;
        return false;
    }

    @Override
    public List<String> getConfiguredAudioLanguages(){
        // Returns null, not an empty list, when no audio language is configured. Names keep their
        // stored spelling.
        ArrayList<String> configuredAudioLanguages = null;
        if(hasAudioLanguagesConfigured()){
            configuredAudioLanguages = new ArrayList<String>();
            for(LanguageEntry entry :  languages.values()){
                if(entry.audioAllowed){
                    configuredAudioLanguages.add(entry.language);
                }
            }
        }
        return configuredAudioLanguages;
    }

    @Override
    public List<String> getConfiguredCCLanguages(){
        // Returns null, not an empty list, when no cc language is configured.
        ArrayList<String> configuredCCLanguages = null;
        if(hasCCLanguagesConfigured()){
            configuredCCLanguages = new ArrayList<String>();

            for(LanguageEntry entry :  languages.values()){
                if(entry.ccAllowed){
                    configuredCCLanguages.add(entry.language);
                }
            }
        }
        return configuredCCLanguages;
    }

}
