package com.jalnorex.common.expressions;

/**
 * One KPI with a calculation per vendor. It writes as a conditional on the vendor id field that
 * picks the calculation of the element's vendor; the vendor-neutral calculation (vendor 0), if
 * there is one, serves every other vendor, and NULL where there is none.
 */
public class WmGroupField extends WmCalcField
{
    private final WmVendorIdField _vendorField;
    private final WmCalcField[] _calcs;

    public WmGroupField(String name, WmVendorIdField vendorField, WmCalcField[] calcs)
    {
        // The group takes the first calculation's aggregation type, so calcs must not be empty.
        // Its own source is null and its vendor 0.
        super(name, vendorField.entity(), null, calcs[0].aggregationType(), 0);
        _vendorField = vendorField;
        _calcs = calcs;
    }

    public WmVendorIdField getVendorField()
    {
        return _vendorField;
    }

    public void analyze(WmExpStack stackEntry) throws WmDictionaryException
    {
        for (int i = 0; i < _calcs.length; ++i)
            _calcs[i].analyze(stackEntry);
    }

    public WmExpWriterNode write(WmExpWriter w) throws Exception
    {
        // NULL is the fallback; a vendor-0 calculation replaces it, and with several the last one
        // wins.
        WmExpWriterNode result = w.NULL();
        for (int i = 0; i < _calcs.length; ++i)
            if (_calcs[i].getVendor() == 0)
                result = _calcs[i].write(w);
        // Walking backwards and wrapping each result makes the first calculation the outermost
        // test. Vendors 3 and 5 give CASE WHEN v = 3 THEN c3 ELSE CASE WHEN v = 5 THEN c5 ELSE
        // default END END.
        for (int i = _calcs.length - 1; i >= 0; --i)
        {
            if (_calcs[i].getVendor() == 0)
                continue;
            // The vendor field is written again for every test.
            WmExpWriterNode test = w.EQ(_vendorField.write(w), w.number(String.valueOf(_calcs[i].getVendor())));
            result = w.ternary(test, _calcs[i].write(w), result);
        }
        return result;
    }
}
