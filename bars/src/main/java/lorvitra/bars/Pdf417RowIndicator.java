package lorvitra.bars;

/**
 * Header values and a fitted line (slope, intercept, in scaled coordinates) for one row indicator,
 * used to pair indicators of the same symbol.
 */
class Pdf417RowIndicator
{

    private static final boolean debugMode = false;
    private ScanContext owner;
    private Edge row;
    private int angle;
    private int rows;
    private int columns;
    private int errorLevel;
    double skew;
    private double slope;
    private double intercept;
    private int moduleWidth;
    private double xScale;
    private double xOffsetBase;
    private BarReader reader;

    Pdf417RowIndicator(ScanContext owner, Edge row, int rows, int columns, int
        errorLevel, double slope, double intercept, int
        moduleWidth, double xScale, double xOffsetBase, BarReader
        reader)
    {
        this.owner = owner;
        this.row = row;
        angle = row.getDirection();
        this.rows = rows;
        this.columns = columns;
        this.errorLevel = errorLevel;
        this.slope = slope;
        this.intercept = intercept;
        this.moduleWidth = moduleWidth;
        this.xScale = xScale;
        this.xOffsetBase = xOffsetBase;
        this.reader = reader;
    }

    /**
     * Sets only the line parameters. row stays null, and angle, rows, columns and errorLevel stay
     * 0.
     */
    Pdf417RowIndicator(double slope, double intercept, double xScale, double xOffsetBase)
    {
        this.slope = slope;
        this.intercept = intercept;
        moduleWidth = moduleWidth;
        this.xScale = xScale;
        this.xOffsetBase = xOffsetBase;
    }

    int getRows()
    {
        return rows;
    }

    int getColumns()
    {
        return columns;
    }

    int getErrorLevel()
    {
        return errorLevel;
    }

    double getSlope()
    {
        return slope;
    }

    double getIntercept()
    {
        return intercept;
    }

    double getXScale()
    {
        return xScale;
    }

    double getXOffset()
    {
        return xOffsetBase;
    }

    BarReader getReader()
    {
        return reader;
    }

    int getSymbolColumns()
    {
        return row.getBwBound();
    }

    boolean tryMerge(Pdf417RowIndicator pdf417rowindicator)
    {
        if(angle != pdf417rowindicator.angle || rows != pdf417rowindicator.rows)
            return false;
        // When columns are known, matchScore returns 0 on a fit and -1 otherwise.
        if(columns == pdf417rowindicator.columns)
            return matchScore(pdf417rowindicator) == 0;
        int i = columns;
        int j = pdf417rowindicator.columns;
        // -1 makes matchScore estimate the column count from the distance between the lines. Both
        // values are restored on failure, so a failed merge changes nothing.
        columns = -1;
        pdf417rowindicator.columns = -1;
        int k = matchScore(pdf417rowindicator);
        if(k != -1)
        {
            columns = k;
            pdf417rowindicator.columns = k;
            return true;
        } else
        {
            columns = i;
            pdf417rowindicator.columns = j;
            return false;
        }
    }

    private int matchScore(Pdf417RowIndicator pdf417rowindicator)
    {
        int i = 0;
        // Integer division before widening: rows 7 gives 3.0. Both lines are evaluated at this
        // same row.
        double d = rows / 2;
        double d1 = (d - xOffsetBase) / xScale;
        double d2 = slope * d1 + intercept;
        double d3 = (d - pdf417rowindicator.xOffsetBase) / pdf417rowindicator.xScale;
        double d4 = pdf417rowindicator.slope * d3 + pdf417rowindicator.intercept;
        DoublePoint doublepoint = new DoublePoint(d1, d2);
        DoublePoint doublepoint1 = new DoublePoint(d3, d4);
        double d5 = doublepoint.distanceTo(doublepoint1);
        // d6 is the cosine of the line's angle, so d7 is one module width measured along it.
        double d6 = 1.0D / Math.sqrt(slope * slope + 1.0D);
        double d7 = Math.abs((double)moduleWidth * d6);
        if(columns == -1)
        {
            // Example: distance 170, module width 17, slope 0 gives 10 - 0.5, truncated to 9
            // columns. Only 1..30 is accepted.
            i = (int)(d5 / (double)moduleWidth / d6 - 0.5D);
            if(i < 1 || i > 30)
                return -1;
        } else
        {
            // Expected separation is columns + 1 module widths. For 9 columns at 17 that is 170,
            // accepted within 127.5..226.7.
            double d8 = d7 * (double)(columns + 1);
            if(d5 < d8 * 3D / 4D || d5 > d8 * 4D / 3D)
                return -1;
        }
        // The lines must lie in a fixed order: for 90 and 180 the other line is not below this
        // one, and for 270 and 360 it is not above. Other angles skip this test.
        if(angle == 90 && d4 < d2)
            return -1;
        if(angle == 270 && d2 < d4)
            return -1;
        if(angle == 180 && d4 < d2)
            return -1;
        return angle != 360 || d2 >= d4 ? i : -1;
    }

    boolean isDuplicate(Pdf417RowIndicator pdf417rowindicator)
    {
        if(angle != pdf417rowindicator.angle || rows != pdf417rowindicator.rows || columns != pdf417rowindicator.columns || errorLevel != pdf417rowindicator.errorLevel || getSymbolColumns() != pdf417rowindicator.getSymbolColumns())
            return false;
        if(Math.abs(moduleWidth) < Math.abs(pdf417rowindicator.moduleWidth * 3 / 4) || Math.abs(moduleWidth) > Math.abs(pdf417rowindicator.moduleWidth * 4 / 3))
            return false;
        double d = rows / 2;
        double d1 = (d - xOffsetBase) / xScale;
        double d2 = slope * d1 + intercept;
        double d3 = (d - pdf417rowindicator.xOffsetBase) / pdf417rowindicator.xScale;
        double d4 = pdf417rowindicator.slope * d3 + pdf417rowindicator.intercept;
        // moduleWidth / 2 is integer division: 17 gives 8.
        if(Math.abs(d1 - d3) < Math.abs((double)(moduleWidth / 2)) && Math.abs(d2 - d4) < Math.abs((double)(moduleWidth / 2)))
            return true;
        else
            return false;
    }

    public String toString()
    {
        return (new StringBuffer()).append("PDF417 row indicator info: rows = ").append(rows).append("  data columns = ").append(columns).append("  error correction level = ").append(errorLevel).toString();
    }

    /**
     * End points at rows 0.5 and rows + 0.5. The line is across the rows for 90 and 270, so the
     * fitted value gives x there and the row position y; then shifted by i in x and j in y.
     */
    void describeCorners(ElementLink elementlink, int i, int j)
    {
        double d = (0.5D - xOffsetBase) / xScale;
        double d1 = slope * d + intercept;
        double d2 = ((double)rows + 0.5D - xOffsetBase) / xScale;
        double d3 = slope * d2 + intercept;
        double d4;
        double d5;
        double d6;
        double d7;
        if(angle == 90 || angle == 270)
        {
            d4 = d1;
            d5 = d;
            d6 = d3;
            d7 = d2;
        } else
        {
            d4 = d;
            d5 = d1;
            d6 = d2;
            d7 = d3;
        }
        elementlink.setX1(d4 + (double)i);
        elementlink.setY1(d5 + (double)j);
        elementlink.setX2(d6 + (double)i);
        elementlink.setY2(d7 + (double)j);
    }

}
