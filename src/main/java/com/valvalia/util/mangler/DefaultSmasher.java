package com.valvalia.util.mangler;

/**
* The default implementation of Smasher.
*/
public final class DefaultSmasher
    implements Smasher
{
    private final boolean casePreserving;
    private final boolean removingSpaces;

    /**
     * Vowels at indices below this are kept even when the word is being shortened.
     */
    private int vowelPrefix = 5;

    /**
     * Creates a String smasher with the specified options.
     * @param removingSpaces When true, spaces are removed from the names,
     * otherwise they are replace with '_' (underscore).
     * @param casePreserving When true, the case of the names is
     * preserved, otherwise all characters are transformed to uppercase.
     */
    public DefaultSmasher(boolean removingSpaces, boolean casePreserving)
    {
        this.casePreserving = casePreserving;
        this.removingSpaces = removingSpaces;
    }

    
    public String smash(String name, int desiredMaxLength)
    {
        // Leading and trailing whitespace is removed first, so it never yields an underscore.
        name = name.trim();
        boolean lastWasConsonant = false;
        boolean lastWasSpace = false;
        StringBuffer smashedWord = new StringBuffer();

        // Stops once the limit is reached. The 'A' added before a leading digit can push the
        // result one character past it.
        for (int i = 0; (i < name.length()) && (smashedWord.length() < desiredMaxLength); i++)
        {
            if ((" \t-_.".indexOf(name.charAt(i)) != -1)) // whitespace characters and delimeters
            {
                // A run of delimiters collapses into a single underscore.
                if (!removingSpaces && !lastWasSpace)
                {
                    lastWasSpace = true;
                    smashedWord.append('_');
                }
            }
            else
            {
                lastWasSpace = false;
                if (Character.isLetterOrDigit(name.charAt(i))) // eat non alphanumerics
                {
                    if ((smashedWord.length() == 0) && !Character.isLetter(name.charAt(i)))
                    {
                        smashedWord.append('A'); // an identifier must start with a lettter
                        lastWasConsonant = false;
                    }
                    boolean curIsVowel = "aeiouAEIOU".indexOf(name.charAt(i)) != -1;
                    // Shortening applies only when the trimmed name exceeds the limit. For
                    // example, "Total Revenue" with a limit of 8 gives "TOTAL_RV": the first five
                    // letters are kept, then the 'e' after 'R' is dropped.
                    if (name.length() > desiredMaxLength)
                    { // need to smash the word, so check...
                        if (!lastWasConsonant || !curIsVowel || (curIsVowel && i < vowelPrefix))
                        { // drop vowels that follow a consonant, after the prefix
                            smashedWord.append(casePreserving ? name.charAt(i)
                                : Character.toUpperCase(name.charAt(i)));
                            lastWasSpace = false;
                        }
                        // Delimiters do not reset this flag, so a vowel starting a new word can
                        // still be dropped after a consonant.
                        lastWasConsonant = !curIsVowel;
                    }
                    else
                    {
                        smashedWord.append(casePreserving ? name.charAt(i)
                            : Character.toUpperCase(name.charAt(i)));
                        lastWasSpace = false;
                    }
                }
            }
        }
        return smashedWord.toString();
    }
    

    /**
       * Has this smasher been configured to preserve case?
       * @return true if case preserving, false otherwise
     */
    public boolean isCasePreserving()
    {
        return casePreserving;
    }

    /**
       * Has this smasher been configured to remove spaces?
       * @return true if spaces removed, false if converted to underscore ('_')
     */
    public boolean isRemovingSpaces()
    {
        return removingSpaces;
    }

}
