package com.elbeno.xbrl.om.ixbrl.ixt;

import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLNumber;

import java.math.BigDecimal;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DecimalValue;

/**
 * Base class for functions following a pattern for Forward transformation on Numeric values.
 *
 * The forward method with scale and format takes the ex10(scale) into account and rounds the number
 * following the specified number of decimal places.
 *
 */
public abstract class IXTForwardNumeric extends IXTForward<DecimalValue> {

    /**
     * Parses nodeValue, shifts it by ten to the power scale, then rounds to the places named by
     * inputFormat.
     */
    public DecimalValue forward(String nodeValue, int scale, String inputFormat) throws XPathException {
        // When this yields XBRLNumber.INF, step 3 is skipped and the shifted value is returned
        // unrounded.
        int decimal = XBRLFactNumeric.parseExactitudeValue(inputFormat);

        // STEP 1) Transform to decimal
        BigDecimal bigDecimal = this.forward(nodeValue).getDecimalValue();

        // STEP 2) Proceed with the transformation in ex10(scale)
        bigDecimal = bigDecimal.scaleByPowerOfTen(scale);

        // STEP 3) Round the output number
        if (decimal != XBRLNumber.INF) {
            // Rounding goes through a throwaway fact in DECIMALS mode. The plain string matters:
            // 1.5 scaled by 3 is 1.5E+3, whose toPlainString is "1500".
            bigDecimal = XBRLFactNumeric
                    .make(null, null, null, null, bigDecimal, decimal, XBRLNumber.ExactitudeMode.DECIMALS, bigDecimal.toPlainString(), false)
                    .getNumericValue()
                    .round().getBigDecimal();
        }

        // STEP 4) Return the value
        return (DecimalValue) DecimalValue.makeDecimalValue(bigDecimal.toPlainString(), false).asAtomic();
    }
}
