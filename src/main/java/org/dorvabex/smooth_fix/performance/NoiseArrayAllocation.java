package org.dorvabex.smooth_fix.performance;

/** Replacements for the noise multi-array allocations that allocate only part of the inner arrays. */
public final class NoiseArrayAllocation {
    private NoiseArrayAllocation() { }

    /**
     * Only the outer array is allocated, and every entry stays null. inputParameters is only
     * checked for sign.
     */
    public static double[][] column(int firstDimension, int inputParameters) {
        check(firstDimension, inputParameters);
        return new double[firstDimension][];
    }

    public static double[][][][] cube(int firstDimension, int secondDimension, int thirdDimension,
            int inputParameters) {
        // Either argument being negative makes the OR negative, so this throws the same exception
        // that MULTIANEWARRAY would.
        check(firstDimension, secondDimension);
        check(thirdDimension, inputParameters);
        double[][][][] cube = new double[firstDimension][secondDimension][][];
        for (int x = 0; x < firstDimension; x++) for (int z = 0; z < secondDimension; z++) {
            // Corner slices stay unallocated; all other slices get their full inner arrays.
            if ((x == 0 || x == firstDimension - 1) && (z == 0 || z == secondDimension - 1)) continue;
            // For example, a 4 by 4 cube gets 12 filled slices and 4 null corners.
            cube[x][z] = new double[thirdDimension][inputParameters];
        }
        return cube;
    }

    private static void check(int first, int second) {
        if ((first | second) < 0) throw new NegativeArraySizeException();
    }
}
