package com.jalnorex.common.expressions;

/**
 * A field calculated from an expression source. It is parsed when a dictionary registers it or,
 * failing that, when it is first analyzed; it writes as its analyzed expression.
 */
public class WmCalcField extends WmFieldBase
{
    private final String _calcSource;
    private final int _vendor;
    /**
     * Null until setExpression is called or the first analyze parses _calcSource.
     */
    private WmExpNode _expression;

    public WmCalcField(String name, WmEntity entity, String calcSource,
                       AggregationType aggregationType, int vendor)
    {
        super(name, entity, aggregationType);
        _calcSource = calcSource;
        _vendor = vendor;
    }

    public boolean isCalc()
    {
        return true;
    }

    /**
     * The calculation's source text.
     */
    public String sqlExpression()
    {
        return _calcSource;
    }

    public int getVendor()
    {
        return _vendor;
    }

    public void setExpression(WmExpNode expression)
    {
        _expression = expression;
    }

    /**
     * A user-defined calculation's identifiers are parsed as such.
     */
    boolean isUDC()
    {
        return false;
    }

    public void analyze(WmExpStack stackEntry) throws WmDictionaryException
    {
        WmExpDictionary dictionary = stackEntry.getDictionary();
        // A tree that is already set is not parsed again. Each analyze still resolves it anew.
        if (_expression == null)
            _expression = new WmExpFactory(dictionary).parse(_entity, _calcSource, isUDC());
        // This runs on the field's own entity, not the caller's, so identifiers resolve where the
        // calculation is defined.
        _expression = _expression.analyze(new WmExpStack(dictionary, _entity));
    }

    /**
     * Needs setExpression or analyze first; before either, _expression is null.
     */
    public WmExpWriterNode write(WmExpWriter w) throws Exception
    {
        return _expression.write(w);
    }
}
