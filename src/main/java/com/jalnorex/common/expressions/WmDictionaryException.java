package com.jalnorex.common.expressions;

/**
 * Raised when the dictionary cannot answer: an unknown entity or field, a source that does not
 * parse, or a dictionary that cannot be read.
 */
public class WmDictionaryException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message. The parser's messages include the source text and the position.
     */
    public WmDictionaryException(String message)
    {
        super(message);
    }
}
