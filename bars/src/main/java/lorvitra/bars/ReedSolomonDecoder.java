/*
 * Repairs codewords in place in a Reed-Solomon codeword array and returns how many were corrected,
 * or −1. Callers choose a row of the three size tables through correctBlock or pass sizes to
 * correctBlockAt, and each block is read at a stride equal to the interleave depth. For each
 * block, computeSyndromes fills the syndrome matrix and gaussianEliminate gives the error count.
 * computeErrorValues and findErrorLocations then solve for the locator and find its roots, and
 * buildMatrix with a second elimination gives the magnitudes XORed into the codewords. The helpers
 * share matrix, syndromes, errorValues, errorPositions and currentPosition, so they must run in
 * that order, one decode at a time per instance.
 */
package lorvitra.bars;

/*
 * Reed-Solomon error correction over GF(256): block by block, at the interleave depth, computes
 * the syndromes, then locates and corrects the errors.
 */
class ReedSolomonDecoder {
    /**
     * Data codewords per interleaved block; with ecCodewordCounts it gives the block length n. The
     * three tables each have thirty rows read at the same index.
     */
    private final static int[] codewordLengths =
        {
            3,5,8,12,18,22,30,36,44,62,86,114,144,174,102,140,92,114,144,
            174,136,175,163,156, 5,10,16,22,32,49
    };
    /**
     * Error-correction codewords per block; half of it, rounded down, sizes the locator system.
     */
    private final static int[] ecCodewordCounts =
        {
            5,7,10,12,14,18,20,24,28,36,42,48,56,68,42,56,36,48,
            56,68,56,68,62,62,7,11,14,18,24,28
    
    };
    /**
     * Blocks interleaved codeword by codeword; block k owns entries k, k + depth, k + 2·depth and
     * so on.
     */
    private final static int[] interleaveDepths =
        {
            1,1,1,1,1,1,1,1,1,1,1,1,1,1,2,2,4,4,4,4,6,6,8,10,1,
            1,1,1,1,1
    };
    /**
     * expTable[i] is α^i for i in 0–254 and logTable inverts it; logTable[0] stays 0, so callers
     * handle zero separately.
     */
    private int[] expTable, logTable;
    private int primitivePoly;
    private static final int FIELD_SIZE = 256;
    private static final int MAX_BLOCK_SIZE = 37;
    private int[] scratchPowers = new int[FIELD_SIZE];
    private int[] unusedBuffer = new int[FIELD_SIZE];
    private int[] syndromes = new int[FIELD_SIZE];
    /**
     * Augmented coefficient matrix, rows MAX_BLOCK_SIZE apart, reused for both linear systems of a
     * block.
     */
    private int[] matrix = new int[1739];
    /**
     * Holds the locator coefficients after the first solve and the error magnitudes after the
     * second.
     */
    private int[] errorValues = new int[MAX_BLOCK_SIZE];
    /**
     * Exponents p of found errors; the codeword at block row n − p is wrong, and 0 stands for 255.
     */
    private int[] errorPositions = new int[MAX_BLOCK_SIZE];
    /**
     * Block length n, set before each block and read by findErrorLocations.
     */
    private int currentPosition;
    // exponent of the generator's first root: α¹ for DataMatrix, α⁰ for QR Code
    private int firstRoot;
    ReedSolomonDecoder(int symbology) {
        firstRoot = symbology == 17 ? 0 : 1;
        if(symbology == 5) {
            primitivePoly = 0x12d;
        } else if(symbology == 17) {
            primitivePoly = 0x11d;
        }
        expTable = new int[FIELD_SIZE-1];
        logTable = new int[FIELD_SIZE];
        for(int i=0;i<FIELD_SIZE;i++) {
            logTable[i] = 0;
        }
        // Each shift multiplies by α; when the value passes 255, XOR with the primitive polynomial
        // brings it back into the field. With 0x11d, 128 doubles to 256, and 256 ^ 0x11d = 29, so
        // α^8 = 29.
        int modulus = 1;
        for(int i=0;i<FIELD_SIZE-1;i++) {
            expTable[i] = modulus;
            logTable[modulus] = i;
            modulus <<= 1;
            if(modulus > FIELD_SIZE-1) {
                modulus ^= primitivePoly;
            }
        }
    }
    /**
     * position selects the row of the size tables; it is not an index into values.
     */
    int correctBlock(int[] values, int position) {
        return correctInterleaved(values, position);
    }
    /**
     * Multiplies by adding logs modulo 255; both logs are at most 254, so one subtraction
     * suffices: α^200 · α^100 = α^45.
     */
    private int gfMultiply(int x, int y) {
        int exp;

        if(x == 0 || y == 0) return 0;
        exp = logTable[x] + logTable[y];
        if(exp > FIELD_SIZE-2) {
            exp -= (FIELD_SIZE - 1);
        }
        return expTable[exp];
    }
    /**
     * Divides by subtracting logs; a zero divisor returns 0 instead of failing.
     */
    private int gfDivide(int x, int y) {
        int exp;

        if(y == 0) return 0;
        if(x == 0) return 0;
        exp = logTable[x] - logTable[y];
        if(exp < 0) exp += (FIELD_SIZE-1);
        if(exp > FIELD_SIZE-2) {
            exp -= (FIELD_SIZE - 1);
        }
        return expTable[exp];
    }
    /**
     * Blocks corrected before a failing one keep their changes in values.
     */
    private int correctInterleaved(int[] values, int symbology) {
        int codewordCount, ecCodewordCount, interleaveDepth;
        int errorRank, position = 0, errorCount = 0;

        codewordCount = codewordLengths[symbology];
        ecCodewordCount = ecCodewordCounts[symbology];
        interleaveDepth = interleaveDepths[symbology];
        position = codewordCount;
        for(int index=0;index<interleaveDepth;index++) {
            // From the ninth block on, blocks have one data codeword fewer; only the depth-10 row
            // reaches this.
            if(index == 8) position--;
            currentPosition = position+ecCodewordCount;
            computeSyndromes(values, currentPosition, ecCodewordCount/2, interleaveDepth, index);
            // The rank of the syndrome system is taken as the error count v; zero means the block
            // needs no change.
            errorRank = gaussianEliminate(ecCodewordCount/2);
            if(errorRank > 0) {
                if(matrix[0] == 0) {
                    return -1;
                }
                // Back substitution on the leading v × v part, with column v as right-hand side,
                // gives the locator coefficients; column v went through every row operation
                // because elimination spans all ⌊ec/2⌋ + 1 columns.
                computeErrorValues(errorRank);
                if(findErrorLocations(errorRank) == 0) {
                    return -1;
                }
                // A rank below v in the magnitude system means the found positions cannot be
                // solved for.
                buildMatrix(errorRank);
                int rank = gaussianEliminate(errorRank);
                if(rank != errorRank) {
                    return -1;
                }
                computeErrorValues(errorRank);
                for(int e=0;e<errorRank;e++) {
                    // Maps exponent p to block row n − p, then to the interleaved index: n = 10,
                    // depth 2, block 1, p = 3 gives values[15].
                    values[index + (currentPosition-(errorPositions[e]==0 ? 255 : errorPositions[e]))*interleaveDepth] ^= errorValues[e];
                }
            }
            errorCount += errorRank;
        }
        return errorCount;
    }
    /**
     * Same steps as correctInterleaved for one block with stride 1; the loop runs once, so the
     * ninth-block adjustment never applies.
     */
    int correctBlockAt(int[] values, int codewordCount, int ecCodewordCount) {
        int interleaveDepth = 1;
        int errorRank, position = 0, errorCount = 0;

        position = codewordCount;
        for(int index=0;index<interleaveDepth;index++) {
            if(index == 8) position--;
            currentPosition = position+ecCodewordCount;
            computeSyndromes(values, currentPosition, ecCodewordCount/2, interleaveDepth, index);
            errorRank = gaussianEliminate(ecCodewordCount/2);
            if(errorRank > 0) {
                if(matrix[0] == 0) {
                    return -1;
                }
                computeErrorValues(errorRank);
                if(findErrorLocations(errorRank) == 0) {
                    return -1;
                }
                buildMatrix(errorRank);
                int rank = gaussianEliminate(errorRank);
                if(rank != errorRank) {
                    return -1;
                }
                computeErrorValues(errorRank);
                for(int e=0;e<errorRank;e++) {
                    values[index + (currentPosition-(errorPositions[e]==0 ? 255 : errorPositions[e]))*interleaveDepth] ^= errorValues[e];
                }
            }
            errorCount += errorRank;
        }
        return errorCount;
    }
    /**
     * 255 marks a zero codeword, since valid logs run 0–254. Syndrome j adds c·α^((n−r)(j+firstRoot)) for
     * the codeword c at row r, with n = codewordCount. twoT*2 syndromes are made.
     */
    private void computeSyndromes(int[] codewords, int codewordCount, int twoT, int nc, int startPos) {
        for(int row=0;row<codewordCount;row++) {
            int value = codewords[startPos + row*nc];
            value = (value == 0) ?
                FIELD_SIZE-1 : logTable[codewords[startPos + row*nc]];
            if(value != FIELD_SIZE-1) {
                // Pre-multiplies each nonzero codeword by α^(firstRoot·(n − row)), its factor in
                // the first syndrome.
                value += firstRoot * (codewordCount - row);
                value = (value > FIELD_SIZE-2) ? value - (FIELD_SIZE - 1) : value;
            }
            scratchPowers[row] = value;
        }
        for(int row=0;row<twoT*2;row++) {
            syndromes[row] = 0;
            for(int col=0;col<codewordCount;col++) {
                if(scratchPowers[col] != FIELD_SIZE-1) {
                    syndromes[row] ^= expTable[scratchPowers[col]];
                    // Stepping each term by α^(n − col) per syndrome avoids computing a fresh
                    // power for every entry.
                    scratchPowers[col] += (codewordCount - col);
                    scratchPowers[col] = (scratchPowers[col] > FIELD_SIZE-2) ? scratchPowers[col] - (FIELD_SIZE - 1) : scratchPowers[col];
                }
            }
        }
        // Row j, column i receives syndrome j + i for columns 0..twoT; the last column is the
        // right-hand side of the locator system.
        for(int value = 0, j = 0; value < twoT*MAX_BLOCK_SIZE; value += MAX_BLOCK_SIZE, j++) {
            for(int i=0;i<=twoT;i++) {
                matrix[value + i] = syndromes[j + i];
            }
        }
    }
    // Gaussian elimination; returns the rank of the matrix.
    private int gaussianEliminate(int errorRank) {
        int row = 0;

        for(int col=0;col<errorRank;col++,row++) {
            // A zero pivot is replaced by swapping in the first lower row with a nonzero entry in
            // this column, including the right-hand side.
            if(matrix[col + MAX_BLOCK_SIZE*row] == 0) {
                int pivotRow = row + 1;
                for(;pivotRow<errorRank;pivotRow++) {
                    if(matrix[col + MAX_BLOCK_SIZE*pivotRow] != 0) {
                        for(int k=col;k<=errorRank;k++) {
                            int temp = matrix[k + MAX_BLOCK_SIZE*pivotRow];
                            matrix[k + MAX_BLOCK_SIZE*pivotRow] = matrix[k + MAX_BLOCK_SIZE*row];
                            matrix[k + MAX_BLOCK_SIZE*row] = temp;
                        }
                        break;
                    }
                }
                // A column with no nonzero entry is skipped and row held back, so the returned row
                // count is the rank.
                if(pivotRow == errorRank) {
                    row--;
                    continue;
                }
            }
            // Clears the column below the pivot; subtraction is XOR in this field.
            for(int pivotRow = row+1;pivotRow<errorRank;pivotRow++) {
                if(matrix[col + MAX_BLOCK_SIZE*pivotRow] != 0) {
                    int bit = gfDivide(matrix[col + MAX_BLOCK_SIZE*pivotRow], matrix[col + MAX_BLOCK_SIZE*row]);
                    matrix[col + MAX_BLOCK_SIZE*pivotRow] = 0;
                    for(int i=col+1;i<=errorRank;i++) {
                        matrix[i + MAX_BLOCK_SIZE*pivotRow] ^= gfMultiply(bit,
                            matrix[i + MAX_BLOCK_SIZE * row]);
                    }
                }
            }
        }

        return row;
    }
    /**
     * Back substitution on an upper-triangular stop × stop system with column stop as right-hand
     * side; a zero pivot yields 0 through gfDivide.
     */
    private void computeErrorValues(int stop) {
        for(int row=stop-1;row>=0;row--) {
            int value = matrix[stop + MAX_BLOCK_SIZE*row];
            int col;
            for(col=stop-1;col>row;col--) {
                value ^= gfMultiply(errorValues[col], matrix[col + MAX_BLOCK_SIZE*row]);
            }
            errorValues[row] = gfDivide(value, matrix[row + MAX_BLOCK_SIZE*row]);
        }
    }
    /**
     * Tries each p from 1 to n and records p where 1 + Σ Λ_k·α^(−(k+1)p) is zero, with Λ_k =
     * errorValues[v − 1 − k]; returns 1 only when v roots are found.
     */
    private int findErrorLocations(int errorRank) {
        int errorCount = 0;
        int[] coefficients = new int[MAX_BLOCK_SIZE];

        for(int x=0;x<errorRank;x++) {
            // Keeping logs means the next p needs only a subtraction of k + 1 per term.
            coefficients[x] = logTable[errorValues[errorRank-1-x]];
        }
        for(int position=1;position<=currentPosition;position++) {
            int poly = 1;
            for(int index=0;index<errorRank;index++) {
                // a zero coefficient adds no term
                if(errorValues[errorRank-1-index] == 0) continue;
                coefficients[index] -= (index+1);
                if(coefficients[index] < 0) {
                    coefficients[index] += FIELD_SIZE-1;
                }
                poly ^= expTable[coefficients[index]];
            }
            if(poly == 0) {
                errorPositions[errorCount] = (position < FIELD_SIZE-1) ?
                    position : 0;
                errorCount++;
                if(errorCount >= errorRank) break;
            }
        }
        return (errorCount >= errorRank) ? 1 : 0;
    }
    /**
     * Row j, column i holds α^(p_i(j+firstRoot)) for error position p_i, with syndrome j as the right-hand
     * side. Solving it yields the error magnitudes.
     */
    private void buildMatrix(int errorRank) {
        // Each exponent grows by p_i per row, modulo 255, instead of the power being recomputed.
        int[] multiplyTable = new int[MAX_BLOCK_SIZE];
        int[] table = new int[MAX_BLOCK_SIZE];
        for(int i=0;i<errorRank;i++) {
            multiplyTable[i] = errorPositions[i];
            table[i] = firstRoot * errorPositions[i];
        }
        for(int j=0;j<errorRank;j++) {
            int i;
            for(i=0;i<errorRank;i++) {
                matrix[i + MAX_BLOCK_SIZE*j] = expTable[table[i]];
                table[i] += multiplyTable[i];
                if(table[i] > FIELD_SIZE-2) {
                    table[i] -= (FIELD_SIZE-1);
                }
            }
            matrix[i + MAX_BLOCK_SIZE*j] = syndromes[j];
        }
    }
}
