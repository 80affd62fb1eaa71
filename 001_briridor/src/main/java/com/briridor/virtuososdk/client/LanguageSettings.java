package com.briridor.virtuososdk.client;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The language restrictons that are configured in the app.
 */
public class LanguageSettings {

    /**
     * A helper class that holds the configured status (i.e., if the app has explicitly restricted download of the language)
     */
    private static class LanguageEntry {
        
        /**
         * The language code this entry refers to.
         */
        public final String language;
        /**
         * True if audio is allowed for this language
         */
        public final boolean audio;
        /**
         * True if cc is allowed for this language
         */
        public final boolean cc;
        
        /**
         * Basic constructor.
         * @param lang the language code
         * @param cc whether cc is allowed
         * @param audio whether audio is allowed
         */
        LanguageEntry(String lang, boolean cc, boolean audio) {
            language = lang;
            this.cc = cc;
            this.audio = audio;
        }
    }
    
    // settings items are stored as a map where the key is the lowercase version
    // of the language code (to provide case insensitive hash access), and the value
    // is the entry that was configured.
    protected HashMap<String, LanguageEntry> items = new HashMap<String, LanguageEntry>();
    /**
     * These count the entries with cc set and with audio set. Add and remove change them only when
     * an entry's flag actually flips, and a zero count means that kind is unrestricted.
     */
    protected int ccCount = 0;
    protected int audioCount = 0;
    
    /**
     * Passes null, which gives an empty, unrestricted configuration.
     */
    public LanguageSettings() { this(null); }
    
    /**
     * Locale.US keeps lowercasing independent of the device locale; under a Turkish locale, "I"
     * would not lower to "i". A null language throws NullPointerException here, so every add and
     * remove rejects null.
     */
    private String keyFor(String lang) {
        return lang.toLowerCase(Locale.US);
    }
    
    /**
     * Constructor that presumes a serialized string for the settings.
     * @param settings the serialized settings, as produced by getSettingsString()
     */
    protected LanguageSettings(String settings) {
        // The format is comma-separated lang::cc::audio entries, where only "1" means allowed.
        // Example: "en::1::0,fr::0::1" allows cc for en and audio for fr, giving ccCount 1 and
        // audioCount 1.
        if (!TextUtils.isEmpty(settings)){
            String langSettings[] = settings.split(",");
            if (langSettings != null && langSettings.length > 0) {
                for(String setting : langSettings) {
                    String parts[] = setting.split("::");
                    if (parts != null && parts.length > 0) {
                        // at minimum this specifies the language code
                        String lang = parts[0];
                        // an optional second element flags cc and an optional third element
                        // flags audio, e.g. lang::1::0 has cc enabled and audio disabled
                        boolean cc  = parts.length >=2 ? parts[1].equals("1") : false;
                        // Audio is read only when exactly three fields are present, so "lang::1"
                        // sets cc and leaves audio false.
                        boolean audio  = parts.length ==3 ? parts[2].equals("1") : false;
                        LanguageEntry item = new LanguageEntry(lang,cc,audio);
                        if (item.cc){
                            ccCount++;
                        }
                        if (item.audio){
                            audioCount++;
                        }
                        // The key is the lowercased code while the entry keeps the code as
                        // written. So "EN" and "en" share one slot, and serialization writes the
                        // original spelling.
                        items.put(keyFor(parts[0]),item);
                    }
                }
            }
        }
    }
    
    protected void copyConfiguration(LanguageSettings other) {
        items = new HashMap<String, LanguageEntry>(other.items);
        ccCount = other.ccCount;
        audioCount = other.audioCount;
    }
    
    /**
     * Return this set of settings as a string.
     * 
     * @return String format of the settings
     */
    protected String getSettingsString() {
        String rtrn = "";
        if (items.size()!=0){
            StringBuilder out = new StringBuilder();
            
            // Iteration follows HashMap order, so entry order in the string is not stable. Both
            // flags are always written, giving three fields per entry.
            for(LanguageEntry item : items.values()) {
                if(out.length() > 0) {
                    out.append(",");
                }
                out.append(item.language).append("::").append(item.cc?"1":"0").append("::").append(item.audio?"1":"0");
            }
            rtrn = out.toString();
        }
        
        return rtrn;
    }
    
    /**
     * Return whether the app has configured restricted audio languages
     * @return boolean indicating if audio languages are configured or not.
     */
    public boolean hasAudioLanguagesConfigured(){
        return audioCount>0;
    }
    
    /**
     * Return whether the app has configured restricted cc languages
     * @return boolean indicating if cc languages are configured or not.
     */
    public boolean hasCCLanguagesConfigured(){
        return ccCount>0;
    }
    
    /**
     * Method to add a new cc language to the settings.
     */
    public LanguageSettings addCCLanguage(String lang) {
        // check to see if the language has already been added
        LanguageEntry entry = null;
        // Re-adding a language already allowed for cc changes nothing, so ccCount counts each
        // language at most once.
        if(items.containsKey(keyFor(lang))) {
            LanguageEntry old = items.get(keyFor(lang));

            // only add a new entry if the current entry is different
            if(!old.cc){
                // Keeps the existing audio flag. Entries are immutable, so a flag change means a
                // new entry.
                entry = new LanguageEntry(lang, true, old.audio);
            }
        } else {
            entry = new LanguageEntry(lang,true,false);
        }
        
        // If a new entry has been added, then add it to the internal store
        if(entry != null) {
            items.put(keyFor(lang), entry);
            ccCount++;
        }
        
        return this;
    }
    
    /**
     * remove a previously configured cc language
     * @param lang the language to remove
     * @return this settings object
     */
    public LanguageSettings removeCCLanguage(String lang){
        // Removing a language not allowed for cc does nothing. An entry still allowed for audio is
        // kept with cc cleared; otherwise the whole entry is removed.
        LanguageEntry old = items.get(keyFor(lang));

        if(old != null && old.cc) {
            if(old.audio) {
                // The replacement takes lang as passed, so its stored spelling follows the caller.
                // When called from allowAllCCLanguages, that is the lowercase key.
                items.put(keyFor(lang), new LanguageEntry(lang,false,true));
            } else {
                items.remove(keyFor(lang));
            }
            ccCount --;
        }
        return this;
    }
    
    /**
     * Method to add a new language to the settings.
     */
    public LanguageSettings addAudioLanguage(String lang) {
        // check to see if the language has already been added
        LanguageEntry entry = null;
        // Same rules as addCCLanguage, applied to the audio flag, with the cc flag carried over.
        if(items.containsKey(keyFor(lang))) {
            LanguageEntry old = items.get(keyFor(lang));

            // only add a new entry if the current entry is different
            if(!old.audio){
                entry = new LanguageEntry(lang, old.cc, true);
            }
        } else {
            entry = new LanguageEntry(lang,false,true);
        }
        
        // If a new entry has been added, then add it to the internal store
        if(entry != null) {
            items.put(keyFor(lang), entry);
            audioCount ++;
        }
        
        return this;
    }
    
    /**
     * remove a previously configured audio language
     * @param lang the language to remove
     * @return this settings object
     */
    public LanguageSettings removeAudioLanguage(String lang){
        // Same rules as removeCCLanguage, applied to the audio flag.
        LanguageEntry old = items.get(keyFor(lang));

        if(old != null && old.audio) {
            if(old.cc) {
                items.put(keyFor(lang), new LanguageEntry(lang,true,false));
            } else {
                items.remove(keyFor(lang));
            }
            audioCount --;
        }
        return this;
    }
    
    /**
     * Allows all audio languages. This method only runs if the user app has previously
     * configured the audio list restrictively.
     */
    public void allowAllAudioLanguages() {
        if(hasAudioLanguagesConfigured()) {
            // Keys are copied first because removeAudioLanguage removes map entries. Doing that
            // during a live key-set iteration would throw ConcurrentModificationException.
            final List<String> langs = new ArrayList<String>(items.keySet());
            for(String lang : langs) {
                // this is case insensitive as it comes from the map keys
                removeAudioLanguage(lang);
            }
        }
    }
    
    /**
     * Allows all cc languages. This method only runs if the user app has previously
     * configured the cc list restrictively.
     */
    public void allowAllCCLanguages() {
        if(hasCCLanguagesConfigured()) {
            // Keys are copied for the same reason as in allowAllAudioLanguages.
            final List<String> langs = new ArrayList<String>(items.keySet());
            for(String lang : langs) {
                removeCCLanguage(lang);
            }
        }
    }
    
    /**
     * Checks whether the provided cc language is allowed
     * @param lang the language to check
     * @return boolean indicating if the cc language is allowed
     */
    public boolean ccLanguageAllowed(String lang){
        boolean rtrn = false;
        // if the language provided is null or empty
        // then treat it as a non-cc asset
        if (TextUtils.isEmpty(lang)){
            rtrn = true;
        } else if (items.size()==0){
            // if the app has not configured any languages then all cc langauges
            // are allowed
            rtrn = true;
        } else if (ccCount==0) {
            // if no cc languages are configured then all cc languages
            // are allowed
            rtrn = true;
        } else {
            // Once any cc language is configured, the list acts as a whitelist: an unlisted
            // language, or one listed only for audio, is refused. Example: with en::1::0, "EN" is
            // allowed and "fr" is not.
            LanguageEntry entry = items.get(keyFor(lang));
            rtrn = entry == null ? false : entry.cc;
        }
        return rtrn;
    }
    
    /**
     * Checks whether the provided audio language is allowed
     * @param lang the language to check
     * @return boolean indicating if the audio language is allowed
     */
    public boolean audioLanguageAllowed(String lang){
        boolean rtrn = false;
        // if the language provided is null or empty
        // then treat it as a non-audio asset
        if (TextUtils.isEmpty(lang)){
            rtrn = true;
        } else if (items.size()==0){
            // if the app has not configured any languages then all audio langauges
            // are allowed
            rtrn = true;
        } else if (audioCount==0) {
            // if no audio languages are configured then all audio languages
            // are allowed
            rtrn = true;
        } else {
            // Same whitelist check as ccLanguageAllowed, using the audio flag.
            LanguageEntry entry = items.get(keyFor(lang));
            rtrn = entry == null ? false : entry.audio;
        }
        return rtrn;
    }
    
    /**
     * Return a list of the configured AUDIO languages. If there are none then
     * return null.
     * @return a list of the currently configured list of allowed audio languages, or null if none are configured.
     */
    public List<String> getConfiguredAudioLanguages() {
        // Returns null rather than an empty list when nothing is configured. Codes come back as
        // originally spelled, in HashMap order.
        List<String> rtrn = null;
        if(hasAudioLanguagesConfigured()) {
            rtrn = new ArrayList<String>();
            
            for(LanguageEntry item : items.values()) {
                if(item.audio) rtrn.add(item.language);
            }
        }
        return rtrn;
    }
    
    /**
     * Return a list of the configured CC languages. If there are none then
     * return null.
     * @return a list of the currently configured list of allowed cc languages, or null if none are configured.
     */
    public List<String> getConfiguredCCLanguages() {
        List<String> rtrn = null;
        if(hasCCLanguagesConfigured()) {
            rtrn = new ArrayList<String>();
            
            for(LanguageEntry item : items.values()) {
                if(item.cc) rtrn.add(item.language);
            }
        }
        return rtrn;
    }
}
