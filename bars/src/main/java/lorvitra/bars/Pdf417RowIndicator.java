/*
 * Holds the parameters one PDF417 row indicator reports (rows, data columns, error correction
 * level) together with a line fitted to it: a row number r becomes the line parameter (r -
 * xOffsetBase) / xScale, and the line gives slope * parameter + intercept. tryMerge and
 * isDuplicate both evaluate two such lines at the middle row and compare the resulting points.
 * tryMerge tests the distance and the order along the scan angle, while isDuplicate tests whether
 * the points nearly coincide. describeCorners turns the fitted line into end points on an
 * ElementLink.
 */
package lorvitra.bars;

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
     * Sets only the line fit; owner, row and reader stay null and the counts and angle stay zero.
     */
    Pdf417RowIndicator(double slope, double intercept, double xScale, double xOffsetBase)
    {
        this.slope = slope;
        this.intercept = intercept;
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

    /**
     * Both indicators must share angle and row count. With equal column counts, success means
     * matchScore returned 0, its value for a passed check when columns are known.
     */
    boolean tryMerge(Pdf417RowIndicator other)
    {
        if(angle != other.angle || rows != other.rows)
            return false;
        if(columns == other.columns)
            return matchScore(other) == 0;
        int savedColumns = columns;
        int otherSavedColumns = other.columns;
        // Marking both as -1 makes matchScore estimate the column count from distance. Both take
        // the estimate on success and get their saved counts back on failure.
        columns = -1;
        other.columns = -1;
        int estimated = matchScore(other);
        if(estimated != -1)
        {
            columns = estimated;
            other.columns = estimated;
            return true;
        } else
        {
            columns = savedColumns;
            other.columns = otherSavedColumns;
            return false;
        }
    }

    /**
     * Returns -1 on failure, otherwise the estimated column count when columns is -1, or 0 when it
     * checks known columns.
     */
    private int matchScore(Pdf417RowIndicator other)
    {
        int estimate = 0;
        // Integer division: 7 rows gives middle row 3.0.
        double midRow = rows / 2;
        double x = (midRow - xOffsetBase) / xScale;
        double y = slope * x + intercept;
        double otherX = (midRow - other.xOffsetBase) / other.xScale;
        double otherY = other.slope * otherX + other.intercept;
        double distance = new DoublePoint(x, y).distanceTo(new DoublePoint(otherX, otherY));
        // cosine is that of the line's angle, so moduleAlong is one module width measured along it.
        double cosine = 1.0 / Math.sqrt(slope * slope + 1.0);
        double moduleAlong = Math.abs(moduleWidth * cosine);
        if(columns == -1)
        {
            // Example: moduleWidth 4 and slope 0 give cosine 1, so distance 50 yields (int)(12.5 -
            // 0.5) = 12 columns. Estimates outside 1 to 30 fail.
            estimate = (int)(distance / moduleWidth / cosine - 0.5);
            if(estimate < 1 || estimate > 30)
                return -1;
        } else
        {
            // Example: moduleAlong 4 and 11 columns give expected 48, so distances from 36 to 64
            // pass.
            double expected = moduleAlong * (columns + 1);
            if(distance < expected * 3.0 / 4.0 || distance > expected * 4.0 / 3.0)
                return -1;
        }
        // For 90 and 180 the other point must not have a smaller y; for 270 and 360 it must not
        // have a larger y. Any other angle skips the order test.
        if(angle == 90 && otherY < y)
            return -1;
        if(angle == 270 && y < otherY)
            return -1;
        if(angle == 180 && otherY < y)
            return -1;
        return angle != 360 || y >= otherY ? estimate : -1;
    }

    boolean isDuplicate(Pdf417RowIndicator other)
    {
        if(angle != other.angle || rows != other.rows || columns != other.columns || errorLevel != other.errorLevel || getSymbolColumns() != other.getSymbolColumns())
            return false;
        // Module widths must agree within 3/4 to 4/3, computed in integer arithmetic on the other
        // width.
        if(Math.abs(moduleWidth) < Math.abs(other.moduleWidth * 3 / 4) || Math.abs(moduleWidth) > Math.abs(other.moduleWidth * 4 / 3))
            return false;
        double midRow = rows / 2;
        double x = (midRow - xOffsetBase) / xScale;
        double y = slope * x + intercept;
        double otherX = (midRow - other.xOffsetBase) / other.xScale;
        double otherY = other.slope * otherX + other.intercept;
        // moduleWidth / 2 is integer division, so a width of 5 allows differences under 2 in each
        // axis.
        if(Math.abs(x - otherX) < Math.abs(moduleWidth / 2) && Math.abs(y - otherY) < Math.abs(moduleWidth / 2))
            return true;
        else
            return false;
    }

    public String toString()
    {
        return "PDF417 row indicator info: rows = " + rows + "  data columns = " + columns + "  error correction level = " + errorLevel;
    }

    /**
     * End points at rows 0.5 and rows + 0.5. The line is across the rows for 90 and 270, so the
     * fitted value gives x there and the row position y; then shifted by dx in x and dy in y.
     */
    void describeCorners(ElementLink line, int dx, int dy)
    {
        // Example: 10 rows, xOffsetBase 0 and xScale 1 give parameters 0.5 and 10.5.
        double firstRow = (0.5 - xOffsetBase) / xScale;
        double firstValue = slope * firstRow + intercept;
        double lastRow = (rows + 0.5 - xOffsetBase) / xScale;
        double lastValue = slope * lastRow + intercept;
        double x1;
        double y1;
        double x2;
        double y2;
        if(angle == 90 || angle == 270)
        {
            x1 = firstValue;
            y1 = firstRow;
            x2 = lastValue;
            y2 = lastRow;
        } else
        {
            x1 = firstRow;
            y1 = firstValue;
            x2 = lastRow;
            y2 = lastValue;
        }
        // The offsets apply after the axes are chosen, so dx always shifts x whatever the angle.
        line.setX1(x1 + dx);
        line.setY1(y1 + dy);
        line.setX2(x2 + dx);
        line.setY2(y2 + dy);
    }

}
