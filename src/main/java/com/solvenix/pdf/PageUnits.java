package com.solvenix.pdf;

/**
 * There are 72 points in an Inch<br/>
 * 72 points to cm = 28.346457
 */
public enum PageUnits
{
    /**
     * The ratio is points per unit, e.g. 2 INCHES × 72 = 144 points; POINTS and DOTS pass through
     * unchanged.
     */
    INCHES(72)
    ,CENTIMETERS(28.346457f)
    ,POINTS(1)
    ,DOTS(1);

    private final float m_ratio;

    PageUnits(float ratio)
    {
        m_ratio = ratio;
    }

    public float toPoints()
    {
        return m_ratio;
    }
}
