/*
 * Reduces a name to uppercased letters, digits and underscores, stopping once maxLength characters
 * are built.
 */
package com.valvalia.util.mangler;

public final class SimpleSmasher implements Smasher
{
    private final boolean casePreserving;
    private final boolean removingSpaces;
    
    public SimpleSmasher(boolean removingSpaces, boolean casePreserving)
    {
        this.casePreserving = casePreserving;
        this.removingSpaces = removingSpaces;
    }
    
	public String smash(String value, int maxLength)
	{
		boolean spaceBefore = false;

		value = value.trim();

		StringBuffer smashed = new StringBuffer();
		
		// Once the buffer reaches maxLength, the rest of the value is cut off.
		for (int i = 0; i < value.length() && smashed.length() < maxLength; i++)
		{
			// A run of adjacent spaces, tabs, hyphens, underscores or dots yields one underscore,
			// or nothing when removingSpaces is set.
			if (" \t-_.".indexOf(value.charAt(i)) != -1)
			{
			    if (!removingSpaces && !spaceBefore)
				{
					spaceBefore = true;
					smashed.append('_');
				}
			} else
			{
				spaceBefore = false;
				if (Character.isLetterOrDigit(value.charAt(i)))
				{
					// A leading digit gets an 'A' in front, so "9lives" becomes "A9LIVES".
					if (smashed.length() == 0 && !Character.isLetter(value.charAt(i)))
						smashed.append('A');

					smashed.append(casePreserving ? value.charAt(i) : Character
							.toUpperCase(value.charAt(i)));
				}
			}
		}
		
		// Input with no letters or digits, such as "%%", falls back to "A".
		if (smashed.length() == 0 && maxLength > 0)
			return "A";

		return smashed.toString();
	}

    public boolean isCasePreserving()
    {
        return casePreserving;
    }

    public boolean isRemovingSpaces()
    {
        return removingSpaces;
    }
}
