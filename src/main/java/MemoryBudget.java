/*
 * Estimates how much memory the engine may use, stores the estimate in GameEngine.availableMemory,
 * and turns on GameEngine's low-memory mode when the estimate is small. The static fields are
 * shared settings. calibrateMemory reads useFreeMemory, keepExisting, probeBlocks and cacheMode to
 * choose between scaling free memory, keeping the old value, and probing by allocation.
 */
import java.util.Vector;

public final class MemoryBudget extends GameEngine {

    public static boolean cacheEnabled;
    public static int cacheMode = -1;
    public static boolean lowMemory;
    public static boolean useFreeMemory;
    public static boolean keepExisting;
    public static int probeBlocks = 384;
    public static int budgetLimit = -1;
    public static int budgetFloor = 0;
    public static boolean trimOnLoad;
    public static boolean compactFlag;
    public static boolean verbose;
    public static boolean enabledFlag = false;
    public static String labelA;
    public static String labelB;
    public static boolean strictMode;
    public static int maxEntries = -1;
    public static boolean prefetch;
    public static boolean warmed;
    public static boolean pinned;
    public static boolean evictOnFull;
    public static int generation = 1;

    public static void calibrateMemory() {
        System.gc();

        if (useFreeMemory) {
            // Scales free memory by 10/8, so 8 MB free gives an estimate of 10 MB.
            GameEngine.availableMemory = (Runtime.getRuntime().freeMemory() * 10) >> 3;
        } else if (keepExisting && GameEngine.availableMemory > 0) {
            // Returning here keeps an earlier positive estimate and also skips the low-memory
            // check at the end.
            return;
        } else {
            Vector v = new Vector(probeBlocks);

            int i = 0;

            try {
                System.gc();

                // Stops after probeBlocks + 1 blocks of 8 KB, or earlier if an allocation throws;
                // i counts the blocks that were allocated.
                while (v.size() <= probeBlocks) {
                    v.addElement(new byte[8192]);
                    i++;
                }
            } catch (Throwable t) {
                // a failed allocation ends the probe
            }

            System.gc();
            // Each block is 8192 bytes, so with the default limit of 384 and all 385 blocks
            // allocated the estimate is 3,153,924.
            GameEngine.availableMemory = (i << 13) + 4;

            if (cacheMode == 6) {
                GameEngine.availableMemory = Math.max(GameEngine.availableMemory, Runtime.getRuntime().freeMemory());
            }
        }

        // This step only ever sets low-memory mode and never clears it, and only when cacheMode is
        // 0, the probe limit is at least 256 and the estimate is under 2 MiB.
        if (cacheMode == 0 && probeBlocks >= 256 && GameEngine.availableMemory < 2097152) {
            GameEngine.lowMemoryMode = true;
        }
    }

    public MemoryBudget() {
        super(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }
}
